// Stand-in for Minecraft's TrapDoorBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
}
