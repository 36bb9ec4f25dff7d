// Stand-in for Minecraft's ReadOnlyScoreInfo: only the members this mod calls.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
