// Stand-in for Minecraft's DaylightDetectorBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class DaylightDetectorBlock extends Block {
}
