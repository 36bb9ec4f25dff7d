// Stand-in for Minecraft's RepeaterBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class RepeaterBlock extends Block {
}
