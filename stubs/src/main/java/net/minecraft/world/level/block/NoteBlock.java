// Stand-in for Minecraft's NoteBlock: the mod only tests for it with instanceof.
package net.minecraft.world.level.block;

public class NoteBlock extends Block {
}
