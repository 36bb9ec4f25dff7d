// Stand-in for Minecraft's Position: the supertype of positions (Vec3); the mod calls none of its members.
package net.minecraft.core;

public interface Position {
}
