// Stand-in for Minecraft's Blocks: only AIR, what every position of the stand-in level holds.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block();
}
