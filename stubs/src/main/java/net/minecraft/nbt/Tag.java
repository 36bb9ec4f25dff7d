// Stand-in for Minecraft's NBT Tag: the supertype of NBT values (here only CompoundTag is a Tag type of its own).
package net.minecraft.nbt;

public interface Tag {
    /** A deep copy. */
    Tag copy();
}
