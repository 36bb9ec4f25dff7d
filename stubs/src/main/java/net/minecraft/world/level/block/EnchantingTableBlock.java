// Stand-in for Minecraft's EnchantingTableBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class EnchantingTableBlock extends Block {
}
