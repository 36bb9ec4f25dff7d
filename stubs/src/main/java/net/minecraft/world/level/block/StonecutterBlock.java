// Stand-in for Minecraft's StonecutterBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class StonecutterBlock extends Block {
}
