// Stand-in for Minecraft's ComposterBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class ComposterBlock extends Block {
}
