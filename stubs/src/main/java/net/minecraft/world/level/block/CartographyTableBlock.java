// Stand-in for Minecraft's CartographyTableBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class CartographyTableBlock extends Block {
}
