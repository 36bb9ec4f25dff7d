// Stand-in for Minecraft's AnvilBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class AnvilBlock extends Block {
}
