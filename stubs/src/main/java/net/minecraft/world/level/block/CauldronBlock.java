// Stand-in for Minecraft's CauldronBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class CauldronBlock extends Block {
}
