// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns of a player, counted in the player's ticks.
// The private fields tickCount, cooldowns and CooldownInstance.endTime are read by reflection (addon/ItemWheelData).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        CooldownInstance cd = cooldowns.get(item);
        return cd != null && cd.endTime > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new CooldownInstance(tickCount + ticks));
    }

    /** One tick of the player: ended cooldowns are dropped. */
    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cd -> cd.endTime <= tickCount);
    }

    static class CooldownInstance {
        private final int endTime;

        CooldownInstance(int endTime) {
            this.endTime = endTime;
        }
    }
}
