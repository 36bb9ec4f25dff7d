// Stand-in for Minecraft's DoorBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
}
