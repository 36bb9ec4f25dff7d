// Stand-in for Minecraft's ShulkerBoxBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
}
