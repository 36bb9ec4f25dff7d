// Stand-in for Minecraft's ScoreHolder: something that can own scores (entities do).
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
