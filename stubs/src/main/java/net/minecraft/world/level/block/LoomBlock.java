// Stand-in for Minecraft's LoomBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class LoomBlock extends Block {
}
