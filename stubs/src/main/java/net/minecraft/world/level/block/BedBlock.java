// Stand-in for Minecraft's BedBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
}
