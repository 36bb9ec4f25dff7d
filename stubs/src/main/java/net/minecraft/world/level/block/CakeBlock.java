// Stand-in for Minecraft's CakeBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class CakeBlock extends Block {
}
