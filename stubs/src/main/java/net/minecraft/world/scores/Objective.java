// Stand-in for Minecraft's scoreboard Objective: a named objective.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) {
        this.name = name;
    }
}
