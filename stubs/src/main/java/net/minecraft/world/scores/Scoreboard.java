// Stand-in for Minecraft's Scoreboard: objectives by name and scores per holder; only the members this mod calls.
// Nothing in the stand-in world creates objectives, so a lookup finds none (as on a fresh world).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<Objective, Integer>> scores = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    /** The holder's score for the objective, or null when it has none. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Integer> byObjective = scores.get(holder.getScoreboardName());
        Integer value = byObjective == null ? null : byObjective.get(objective);
        return value == null ? null : () -> value;
    }
}
