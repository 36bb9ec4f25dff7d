// Stand-in for Minecraft's LecternBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class LecternBlock extends Block {
}
