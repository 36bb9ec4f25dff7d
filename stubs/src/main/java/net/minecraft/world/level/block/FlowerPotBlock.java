// Stand-in for Minecraft's FlowerPotBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
}
