// Stand-in for Minecraft's BellBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class BellBlock extends Block {
}
