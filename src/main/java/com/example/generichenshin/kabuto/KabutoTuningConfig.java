package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.ConfigFileIO;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Tuning of the Kabuto rider kick that {@link KabutoSkillService} reads every tick.
 *
 * <p>The values live in the {@code kabuto_kick} section of the unified config file
 * {@code config/generic_henshin/generic_henshin.json} (see {@link ConfigFileIO}); the file's other
 * sections are kept. They are read when the server starts, and the section is written back with
 * every key, so a missing file or key appears with its default and can be edited.
 *
 * <pre>
 * "kabuto_kick": {
 *   "enabled": true,              // extra hits / invulnerability for KRC kicks at all
 *   "fast_forward": true,         // skip the start of the kabuto_kick animation
 *   "fast_forward_until": 40,     // ability tick up to which it is skipped
 *   "fast_forward_step": 5,       // ticks skipped per player tick while skipping
 *   "window_start": 60,           // first ability tick of the kabuto_kick hit window
 *   "window_end": 80,             // last ability tick of the window
 *   "particle_interval": 2,       // electric sparks at the feet every N ability ticks (at least 1)
 *   "particle_count": 4,          // spark amount (twice this, at least 4)
 *   "reach": 3.0,                 // blocks the hit box reaches ahead
 *   "side": 1.2                   // blocks the hit box widens on every side
 * }
 * </pre>
 */
public final class KabutoTuningConfig {
    /** Name of this class's section in the unified config file. */
    private static final String SECTION = "kabuto_kick";

    /**
     * These fields are volatile so a reader on another thread sees each new value. They are
     * assigned one at a time, not as a group.
     */
    public static volatile boolean kabutoKickEnabled = true;
    public static volatile boolean kabutoKickFastForward = true;
    public static volatile int kabutoKickFastForwardUntil = 40;
    public static volatile int kabutoKickFastForwardStep = 5;
    public static volatile int kabutoKickWindowStart = 60;
    /**
     * No order between window_start and window_end is enforced here; both are taken as written.
     */
    public static volatile int kabutoKickWindowEnd = 80;
    /** Used as a modulo by KabutoSkillService, so it is kept at 1 or more. */
    public static volatile int kabutoKickParticleInterval = 2;
    public static volatile int kabutoKickParticleCount = 4;
    public static volatile double kabutoKickReach = 3.0;
    public static volatile double kabutoKickSide = 1.2;

    private KabutoTuningConfig() {}

    /**
     * Read once per server start. Edits to the file take effect on the next start.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        load();
    }

    /**
     * Reads the section (a missing or wrongly typed key keeps its current value), then writes the
     * section back with every key into the file, keeping the file's other sections.
     */
    private static synchronized void load() {
        JsonObject root = ConfigFileIO.load();
        // A missing section, or one that is not an object, reads as empty, so every field keeps
        // its current value.
        JsonObject in = root.has(SECTION) && root.get(SECTION).isJsonObject()
                ? root.getAsJsonObject(SECTION) : new JsonObject();

        kabutoKickEnabled = bool(in, "enabled", kabutoKickEnabled);
        kabutoKickFastForward = bool(in, "fast_forward", kabutoKickFastForward);
        // Gson truncates a fractional number, so 40.9 reads as 40.
        kabutoKickFastForwardUntil = integer(in, "fast_forward_until", kabutoKickFastForwardUntil);
        kabutoKickFastForwardStep = integer(in, "fast_forward_step", kabutoKickFastForwardStep);
        kabutoKickWindowStart = integer(in, "window_start", kabutoKickWindowStart);
        kabutoKickWindowEnd = integer(in, "window_end", kabutoKickWindowEnd);
        // 0 would make the tick modulo throw, so 0 or less becomes 1.
        kabutoKickParticleInterval = Math.max(1, integer(in, "particle_interval", kabutoKickParticleInterval));
        kabutoKickParticleCount = integer(in, "particle_count", kabutoKickParticleCount);
        kabutoKickReach = number(in, "reach", kabutoKickReach);
        kabutoKickSide = number(in, "side", kabutoKickSide);

        // The section is built fresh, so keys not listed below are dropped from it when it is
        // written back.
        JsonObject out = new JsonObject();
        out.addProperty("enabled", kabutoKickEnabled);
        out.addProperty("fast_forward", kabutoKickFastForward);
        out.addProperty("fast_forward_until", kabutoKickFastForwardUntil);
        out.addProperty("fast_forward_step", kabutoKickFastForwardStep);
        out.addProperty("window_start", kabutoKickWindowStart);
        out.addProperty("window_end", kabutoKickWindowEnd);
        // The clamped value is written, so a 0 in the file reads as 1 after the next start.
        out.addProperty("particle_interval", kabutoKickParticleInterval);
        out.addProperty("particle_count", kabutoKickParticleCount);
        out.addProperty("reach", kabutoKickReach);
        out.addProperty("side", kabutoKickSide);
        // Only this section is replaced. The root's other sections are saved as they were loaded.
        root.add(SECTION, out);
        // The file is written on every start, even when nothing changed.
        ConfigFileIO.save(root);

        GenericHenshinMod.LOGGER.info(
                "KabutoTuningConfig: enabled={}, fastForward={} (until {}, step {}), window {}..{}, particles every {}t x{}, reach {}, side {}",
                kabutoKickEnabled, kabutoKickFastForward, kabutoKickFastForwardUntil, kabutoKickFastForwardStep,
                kabutoKickWindowStart, kabutoKickWindowEnd, kabutoKickParticleInterval, kabutoKickParticleCount,
                kabutoKickReach, kabutoKickSide);
    }

    /**
     * Only a real JSON boolean counts, so the string "true" keeps the fallback.
     */
    private static boolean bool(JsonObject o, String key, boolean fallback) {
        try {
            JsonElement e = o.get(key);
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : fallback;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static int integer(JsonObject o, String key, int fallback) {
        try {
            JsonElement e = o.get(key);
            // Only a JSON number counts, so the string "40" keeps the fallback. The catch covers a
            // conversion that still throws.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : fallback;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static double number(JsonObject o, String key, double fallback) {
        try {
            JsonElement e = o.get(key);
            // Same rule as integer(), without truncation: 3.5 reads as 3.5.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : fallback;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }
}
