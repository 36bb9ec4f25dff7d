// Stand-in for Minecraft's CandleCakeBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class CandleCakeBlock extends Block {
}
