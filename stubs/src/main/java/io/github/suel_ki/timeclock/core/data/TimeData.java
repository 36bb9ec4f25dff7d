// Stand-in for the time mod's TimeData: a level's time state (paused, bullet-time rate, manipulator, whitelist) and its ability ticks.
package io.github.suel_ki.timeclock.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * One per level. PAUSE ticks keep time paused: when they run out the pause ends. BULLET ticks keep
 * the virtual tick rate: when they run out it is back to {@link #NORMAL_TICKRATE}. Both count down
 * once per server tick ({@link #tickAll}). While time is paused only the manipulator and
 * whitelisted entities may tick: the host asks {@link #isFrozen(Entity)} before ticking one.
 */
public class TimeData {
    public enum AbilityType { BULLET, PAUSE }

    public static final float NORMAL_TICKRATE = 20.0F;

    private static final Map<Level, TimeData> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<AbilityType, Integer> abilityTicks = new EnumMap<>(AbilityType.class);
    private final Set<UUID> whitelist = new HashSet<>();
    private UUID manipulator;
    private float virtualTickrate = NORMAL_TICKRATE;
    private boolean paused;

    public static Optional<TimeData> get(Level level) {
        if (level == null) return Optional.empty();
        return Optional.of(BY_LEVEL.computeIfAbsent(level, l -> new TimeData()));
    }

    /** Host query: true while the entity's level is paused and the entity may not move. */
    public static boolean isFrozen(Entity entity) {
        TimeData data = BY_LEVEL.get(entity.level());
        return data != null && data.paused && !data.isWhitelisted(entity)
                && !entity.getUUID().equals(data.manipulator);
    }

    /** Counts every level's ability ticks down by one. */
    public static void tickAll() {
        List<TimeData> all;
        synchronized (BY_LEVEL) {
            all = new ArrayList<>(BY_LEVEL.values());
        }
        for (TimeData data : all) data.tick();
    }

    private void tick() {
        for (AbilityType type : AbilityType.values()) {
            int left = abilityTicks.getOrDefault(type, 0);
            if (left <= 0) continue;
            abilityTicks.put(type, left - 1);
            if (left - 1 > 0) continue;
            if (type == AbilityType.PAUSE) paused = false;
            else virtualTickrate = NORMAL_TICKRATE;
        }
        if (!paused && abilityTicks.getOrDefault(AbilityType.BULLET, 0) <= 0) manipulator = null;
    }

    public void setTimeManipulator(LivingEntity entity) {
        manipulator = entity == null ? null : entity.getUUID();
    }

    public void addAbilityTick(int ticks, AbilityType type) {
        abilityTicks.merge(type, ticks, Integer::sum);
    }

    public void setVirtualTickrate(float tickrate) {
        virtualTickrate = tickrate;
    }

    /** Client and server share this object in one process, so there is nothing to send. */
    public void sync(Level level) {
    }

    /** 0 while paused, the bullet-time rate over the normal rate during bullet time, else 1. */
    public float getTimeScale() {
        if (paused) return 0.0F;
        return abilityTicks.getOrDefault(AbilityType.BULLET, 0) > 0 ? virtualTickrate / NORMAL_TICKRATE : 1.0F;
    }

    public void pauseTime(boolean pause) {
        paused = pause;
    }

    public boolean isTimePaused() {
        return paused;
    }

    public void addToWhitelist(Entity entity) {
        whitelist.add(entity.getUUID());
    }

    public void removeFromWhitelist(Entity entity) {
        whitelist.remove(entity.getUUID());
    }

    public boolean isWhitelisted(Entity entity) {
        return whitelist.contains(entity.getUUID());
    }
}
