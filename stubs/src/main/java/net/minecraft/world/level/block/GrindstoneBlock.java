// Stand-in for Minecraft's GrindstoneBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class GrindstoneBlock extends Block {
}
