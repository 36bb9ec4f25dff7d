// Stand-in for Minecraft's RedStoneWireBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends Block {
}
