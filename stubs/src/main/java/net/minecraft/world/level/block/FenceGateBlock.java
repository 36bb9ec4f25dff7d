// Stand-in for Minecraft's FenceGateBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
