// Stand-in for Minecraft's SmithingTableBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class SmithingTableBlock extends Block {
}
