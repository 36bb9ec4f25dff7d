// Stand-in for Minecraft's CampfireBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class CampfireBlock extends Block {
}
