// Stand-in for Minecraft's ButtonBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
}
