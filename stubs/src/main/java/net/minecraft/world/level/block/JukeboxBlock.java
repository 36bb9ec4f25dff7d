// Stand-in for Minecraft's JukeboxBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class JukeboxBlock extends Block {
}
