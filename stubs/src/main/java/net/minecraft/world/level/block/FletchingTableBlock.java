// Stand-in for Minecraft's FletchingTableBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class FletchingTableBlock extends Block {
}
