// Stand-in for Minecraft's ScaffoldingBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends Block {
}
