// Stand-in for Minecraft's ComparatorBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class ComparatorBlock extends Block {
}
