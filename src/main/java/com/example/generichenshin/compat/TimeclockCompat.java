/*
 * A reflection bridge lets the henshin code drive Timeclock's time-slow, time-stop, whitelist and
 * client payload features without linking against Timeclock. ensureInit runs once, looks up the
 * TimeData methods, the two AbilityType constants and the optional payload classes, and caches
 * them in static fields. Every public entry point first passes through isLoaded or ensureInit,
 * then fetches the level's TimeData through getData, then invokes cached handles in a fixed order.
 * Failures never propagate: callers get false, or a time scale of 1.0f.
 */
package com.example.generichenshin.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection bridge to the Timeclock mod (io.github.suel_ki.timeclock). When Timeclock is loaded, the
 * henshin pipeline can trigger its time-slow and time-stop mechanics without creating a compile-time
 * dependency on the Timeclock JAR.
 *
 * <p>If Timeclock is absent, every method no-ops; the init failure is logged once.
 */
public final class TimeclockCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("GenericHenshin/Timeclock");

    /**
     * initialized is set before the lookups run, so a failed init is never retried and initOk
     * stays false. volatile lets isLoaded read initOk outside the synchronized ensureInit.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean initOk = false;
    /**
     * Stays empty unless init fails. diagnose shows it only when it is non-empty.
     */
    private static String initError = "";

    // MethodHandles cached at init time
    private static MethodHandle getHandle;            // TimeData.get(Level) -> Optional<TimeData>
    private static MethodHandle setManipulatorHandle; // TimeData.setTimeManipulator(LivingEntity)
    private static MethodHandle addAbilityTickHandle; // TimeData.addAbilityTick(int, AbilityType)
    private static MethodHandle setVirtualTickrateHandle; // TimeData.setVirtualTickrate(float)
    private static MethodHandle syncHandle;           // TimeData.sync(Level)
    private static MethodHandle getTimeScaleHandle;   // TimeData.getTimeScale()
    private static MethodHandle pauseTimeHandle;      // TimeData.pauseTime(boolean)
    private static MethodHandle isTimePausedHandle;   // TimeData.isTimePaused()
    private static MethodHandle addToWhitelistHandle;    // TimeData.addToWhitelist(Entity)
    private static MethodHandle removeFromWhitelistHandle; // TimeData.removeFromWhitelist(Entity)

    // Enum constant cached
    private static Object bulletAbilityType;
    /**
     * Both are constants of TimeData$AbilityType, resolved by name and passed as the second
     * argument of addAbilityTick.
     */
    private static Object pauseAbilityType;

    // Packet payload reflection
    private static Class<?> shaderPayloadClass;
    /**
     * These stay null when the payload class is absent, and sendShaderPayload then returns false.
     */
    private static Class<?> soundPayloadClass;
    private static Constructor<?> shaderSetupCtor;   // new ShaderSetupS2CPayload(String shaderId)
    private static Constructor<?> soundManagerCtor;    // new SoundManagerS2CPayload(boolean)
    private static Field shaderPayloadIdField;
    private static Field soundPayloadIdField;

    private TimeclockCompat() {
    }

    public static boolean isLoaded() {
        return ensureInit() && initOk;
    }

    /**
     * synchronized makes concurrent first calls wait for the one init, so no caller reads
     * half-filled handles as ready.
     */
    public static synchronized boolean ensureInit() {
        if (initialized) return initOk;
        initialized = true;
        try {
            Class<?> timeDataClass = Class.forName("io.github.suel_ki.timeclock.core.data.TimeData");
            Class<?> abilityTypeClass = Class.forName("io.github.suel_ki.timeclock.core.data.TimeData$AbilityType");
            // publicLookup can only unreflect public members, which matches the getMethod calls
            // below because getMethod returns only public methods.
            java.lang.invoke.MethodHandles.Lookup lk = java.lang.invoke.MethodHandles.publicLookup();

            // Each getMethod throws if that method is missing, which jumps to the outer catch and
            // leaves initOk false for the rest of the run.
            getHandle = lk.unreflect(timeDataClass.getMethod("get", Level.class));
            setManipulatorHandle = lk.unreflect(timeDataClass.getMethod("setTimeManipulator", LivingEntity.class));
            addAbilityTickHandle = lk.unreflect(timeDataClass.getMethod("addAbilityTick", int.class, abilityTypeClass));
            setVirtualTickrateHandle = lk.unreflect(timeDataClass.getMethod("setVirtualTickrate", float.class));
            syncHandle = lk.unreflect(timeDataClass.getMethod("sync", Level.class));
            getTimeScaleHandle = lk.unreflect(timeDataClass.getMethod("getTimeScale"));
            pauseTimeHandle = lk.unreflect(timeDataClass.getMethod("pauseTime", boolean.class));
            isTimePausedHandle = lk.unreflect(timeDataClass.getMethod("isTimePaused"));
            addToWhitelistHandle = lk.unreflect(timeDataClass.getMethod("addToWhitelist", net.minecraft.world.entity.Entity.class));
            removeFromWhitelistHandle = lk.unreflect(timeDataClass.getMethod("removeFromWhitelist", net.minecraft.world.entity.Entity.class));

            // Enum.valueOf throws if the constant name is absent, so a Timeclock build without
            // BULLET or PAUSE also fails the whole init.
            bulletAbilityType = Enum.valueOf(abilityTypeClass.asSubclass(Enum.class), "BULLET");
            pauseAbilityType = Enum.valueOf(abilityTypeClass.asSubclass(Enum.class), "PAUSE");

            // Optional payload classes: ShaderSetupS2CPayload(String) / SoundManagerS2CPayload(boolean).
            try {
                // Each payload lookup has its own try, so a missing payload class disables only
                // its feature and leaves the core init successful.
                shaderPayloadClass = Class.forName("io.github.suel_ki.timeclock.core.networking.payloads.ShaderSetupS2CPayload");
                shaderSetupCtor = shaderPayloadClass.getConstructor(String.class);
                shaderPayloadIdField = shaderPayloadClass.getField("ID");
            } catch (Throwable e) {
                shaderPayloadClass = null;
                shaderPayloadIdField = null;
            }
            try {
                soundPayloadClass = Class.forName("io.github.suel_ki.timeclock.core.networking.payloads.SoundManagerS2CPayload");
                soundManagerCtor = soundPayloadClass.getConstructor(boolean.class);
                soundPayloadIdField = soundPayloadClass.getField("ID");
            } catch (Throwable e) {
                soundPayloadClass = null;
                soundPayloadIdField = null;
            }

            // This point is reached only after every mandatory lookup has succeeded.
            initOk = true;
            LOGGER.info("timeclock compat initialized OK");
        } catch (Throwable e) {
            initError = e.getClass().getSimpleName() + ": " + e.getMessage();
            LOGGER.warn("timeclock compat init failed: {}", initError);
        }
        return initOk;
    }

    /**
     * TimeData.get yields an Optional. An empty Optional, a null result or any throw all map to
     * null, and every caller treats null as failure.
     */
    private static Object getData(Level level) {
        if (getHandle == null || level == null) return null;
        try {
            Object opt = getHandle.invoke(level);
            return opt == null ? null : ((Optional<?>) opt).orElse(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Start a Bullet-Time effect (slow time to {@code tickrate}) driven by {@code manipulator}:
     * setTimeManipulator → addAbilityTick(durationTicks, BULLET) → setVirtualTickrate → sync.
     */
    public static boolean startBulletTime(Level level, LivingEntity manipulator, int durationTicks, float tickrate) {
        if (!isLoaded() || level == null || manipulator == null) {
            return false;
        }
        try {
            Object data = getData(level);
            if (data == null) return false;
            setManipulatorHandle.invoke(data, manipulator);
            // durationTicks is passed unchanged. Zero or negative values are not checked here.
            addAbilityTickHandle.invoke(data, durationTicks, bulletAbilityType);
            setVirtualTickrateHandle.invoke(data, tickrate);
            // sync is called after all the setters, so it runs against the fully updated TimeData.
            syncHandle.invoke(data, level);
            return true;
        } catch (Throwable e) {
            LOGGER.warn("startBulletTime failed: {}", e.toString());
            return false;
        }
    }

    /**
     * Start a Time-Stop effect (freeze world) driven by {@code manipulator}: setTimeManipulator → addAbilityTick(durationTicks, PAUSE)
     * → pauseTime(true) → sync.
     */
    public static boolean startTimeStop(Level level, LivingEntity manipulator, int durationTicks) {
        // Delegates with whitelistCaster false, so the caster is not added to the whitelist.
        return startTimeStop(level, manipulator, durationTicks, false);
    }

    /**
     * @param whitelistCaster if {@code true}, add {@code manipulator} to Timeclock's whitelist so they are excluded from the
     *                        world-wide freeze.
     */
    public static boolean startTimeStop(Level level, LivingEntity manipulator, int durationTicks, boolean whitelistCaster) {
        if (!isLoaded() || level == null || manipulator == null) {
            return false;
        }
        try {
            Object data = getData(level);
            if (data == null) return false;
            setManipulatorHandle.invoke(data, manipulator);
            if (whitelistCaster) {
                // Whitelisting runs before pauseTime. Its boolean result is ignored, so a build
                // without the whitelist API still gets the time stop; the helper logs a warning
                // and the method still returns true.
                setWhitelisted(data, manipulator, true);
            }
            addAbilityTickHandle.invoke(data, durationTicks, pauseAbilityType);
            pauseTimeHandle.invoke(data, true);
            syncHandle.invoke(data, level);
            return true;
        } catch (Throwable e) {
            LOGGER.warn("startTimeStop failed: {}", e.toString());
            return false;
        }
    }

    /** Add/remove {@code entity} from Timeclock's whitelist. */
    public static boolean setWhitelisted(Level level, net.minecraft.world.entity.Entity entity, boolean add) {
        if (!isLoaded() || level == null || entity == null) {
            return false;
        }
        // The level is resolved to TimeData here, so the private overload can be shared with
        // startTimeStop, which already holds the data.
        Object data = getData(level);
        if (data == null) return false;
        return setWhitelisted(data, entity, add);
    }

    /**
     * Picks the add or remove handle from the flag and converts any throw from the call into false
     * with a warning.
     */
    private static boolean setWhitelisted(Object data, net.minecraft.world.entity.Entity entity, boolean add) {
        try {
            MethodHandle mh = add ? addToWhitelistHandle : removeFromWhitelistHandle;
            if (mh == null) {
                // Logs 1 or 0 for each handle, showing which half of the API is missing.
                LOGGER.warn("timeclock whitelist API unavailable (add={}, remove={})",
                        addToWhitelistHandle != null ? 1 : 0, removeFromWhitelistHandle != null ? 1 : 0);
                return false;
            }
            mh.invoke(data, entity);
            return true;
        } catch (Throwable e) {
            LOGGER.warn("timeclock whitelist {} failed: {}", add ? "add" : "remove", e.toString());
            return false;
        }
    }

    /** True when world time is stopped. */
    public static boolean isTimePaused(Level level) {
        if (!isLoaded() || isTimePausedHandle == null || level == null) {
            return false;
        }
        try {
            Object data = getData(level);
            // Boolean.TRUE.equals makes a null or non-Boolean result count as not paused.
            return data != null && Boolean.TRUE.equals(isTimePausedHandle.invoke(data));
        } catch (Throwable e) {
            return false;
        }
    }

    /** True if this Timeclock build exposes the whitelist API. */
    public static boolean canManageWhitelist() {
        // Both handles are required, because callers may need to remove an entity they added.
        return isLoaded() && addToWhitelistHandle != null && removeFromWhitelistHandle != null;
    }

    public static float getTimeScale(Level level) {
        // 1.0f serves as the neutral scale when Timeclock is absent, the handle is missing, the
        // level has no TimeData (including a null level) or the call throws.
        if (!isLoaded() || getTimeScaleHandle == null) return 1.0f;
        try {
            Object data = getData(level);
            // The result is read as a Number, so any numeric boxed type works; a Double 0.5
            // becomes 0.5f.
            return data == null ? 1.0f : ((Number) getTimeScaleHandle.invoke(data)).floatValue();
        } catch (Throwable e) {
            return 1.0f;
        }
    }

    public static String diagnose() {
        // diagnose calls ensureInit directly, so it also triggers init if nothing else has yet.
        if (!ensureInit()) {
            return "timeclock not detected. " + (initError.isEmpty() ? "" : "(" + initError + ")");
        }
        // Each flag reports whether that cached handle or field is non-null, so a partial
        // Timeclock build can be identified from one string.
        return "timeclock OK. get=" + (getHandle != null)
                + " manipulator=" + (setManipulatorHandle != null)
                + " abilityTick=" + (addAbilityTickHandle != null)
                + " sync=" + (syncHandle != null)
                + " timeScale=" + (getTimeScaleHandle != null)
                + " isPaused=" + (isTimePausedHandle != null)
                + " whitelist=" + canManageWhitelist()
                + " shader=" + (shaderPayloadIdField != null)
                + " sound=" + (soundPayloadIdField != null);
    }

    // ---- Optional desaturate shader + timeclock sound payloads ----

    /** Turn on desaturated shader for players in the level's dimension. */
    public static boolean sendDesaturateShaderStart(Level level) { return sendShaderPayload(level, true); }

    /**
     * Takes the false branch of sendShaderPayload, which builds a SoundManagerS2CPayload(false)
     * rather than a shader payload.
     */
    public static boolean sendDesaturateShaderEnd(Level level) { return sendShaderPayload(level, false); }

    /**
     * start true builds ShaderSetupS2CPayload with the desaturate shader path. start false builds
     * SoundManagerS2CPayload(false). Either packet goes to every player in the same dimension as
     * the level.
     */
    private static boolean sendShaderPayload(Level level, boolean start) {
        if (!isLoaded() || shaderPayloadIdField == null) return false;
        // Packets can only be sent from the server, so a client-side Level returns false here.
        if (!(level instanceof ServerLevel sl)) return false;
        try {
            shaderPayloadIdField.get(null);
            Object pkt;
            if (start) {
                // Constructors are re-fetched lazily if the cache is null. The payload class is
                // known non-null here because its ID field was found.
                if (shaderSetupCtor == null) shaderSetupCtor = shaderPayloadClass.getConstructor(String.class);
                pkt = shaderSetupCtor.newInstance("shaders/post/desaturate.json");
            } else {
                if (soundManagerCtor == null) soundManagerCtor = soundPayloadClass.getConstructor(boolean.class);
                pkt = soundManagerCtor.newInstance(false);
            }
            // The payload is cast to CustomPacketPayload; a class that does not implement it
            // throws ClassCastException and falls into the catch.
            PacketDistributor.sendToPlayersInDimension(sl, (CustomPacketPayload) pkt);
            return true;
        } catch (Throwable e) {
            // Unlike the other methods, failures here return false without logging.
            return false;
        }
    }
}
