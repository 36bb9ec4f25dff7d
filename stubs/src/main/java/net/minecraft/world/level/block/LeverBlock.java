// Stand-in for Minecraft's LeverBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
}
