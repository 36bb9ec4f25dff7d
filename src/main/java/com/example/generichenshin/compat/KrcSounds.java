package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sends Kamen Rider Craft sound IDs to the client as {@code kamenridercraft:...} events.
 */
public final class KrcSounds {
    private static final String NAMESPACE = "kamenridercraft";
    /**
     * Sounds waiting for their server tick. The server's own queue would run a TickTask as soon as
     * it has time, so onServerTick plays each one once its tick is reached.
     */
    private static final Queue<TickTask> PENDING = new ConcurrentLinkedQueue<>();

    private KrcSounds() {
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Plays a sound at the player's position on the PLAYERS category.
     *
     * @return true if we attempted to send (does not guarantee audible)
     */
    public static boolean play(ServerPlayer player, String soundName) {
        if (player == null || soundName == null || soundName.isEmpty()) {
            return false;
        }
        try {
            // The name is not normalized here. An ID with characters that ResourceLocation rejects
            // throws, which is caught below and returns false.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(NAMESPACE, soundName);
            SoundEvent event = SoundEvent.createVariableRangeEvent(id);
            // A null source player means the sound goes to every nearby client, including this
            // player.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), event, SoundSource.PLAYERS, 1.0f, 1.0f);
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("KrcSounds: play {}:{}", NAMESPACE, soundName);
            }
            return true;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("KrcSounds: play({}) failed: {}", soundName, e.toString());
            return false;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        for (TickTask sound : PENDING) {
            if (sound.getTick() <= now && PENDING.remove(sound)) sound.run();
        }
    }

    /**
     * Callers must pass a non-null player. Each entry is {sound name, delay in ticks as a decimal
     * string}.
     */
    private static int queue(ServerPlayer player, String[][] sounds) {
        int queued = 0;
        try {
            // The delay is added to the server's current tick count to form the TickTask tick. For
            // example, at tick count 100 the Kabuto entries get ticks 100, 110, 120, 135 and 145.
            int base = player.server.getTickCount();
            for (String[] entry : sounds) {
                final String name = entry[0];
                // A bad number stops the loop. Entries already queued stay queued, and the return
                // value counts only those.
                final int delay = Integer.parseInt(entry[1]);
                PENDING.add(new TickTask(base + delay, () -> play(player, name)));
                queued++;
            }
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("KrcSounds: queue failed: {}", e.toString());
        }
        return queued;
    }

    /**
     * Kabuto full sequence (appear → cast off → zecter → kabuto end).
     */
    public static int queueKabutoFullSequence(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        int queued = queue(player, new String[][] {
                { "kabuto_zecter_appear", "0" },
                { "cast_off_start", "10" },
                { "cast_off", "20" },
                { "zecter_henshin", "35" },
                { "kabuto_cast_off", "45" }
        });
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KrcSounds: queued Kabuto sequence ({} sounds)", queued);
        }
        return queued;
    }

    /**
     * Decade full sequence — driver, call, belt.
     */
    public static int queueDecadeFullSequence(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        int queued = queue(player, new String[][] {
                { "decadriver_standby", "0" },
                { "callout_decade", "20" },
                { "decade_henshin", "36" }
        });
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KrcSounds: queued Decade sequence ({} sounds)", queued);
        }
        return queued;
    }

    /**
     * Schedules sounds for a successful henshin.
     *
     * @param henshinName henshin name
     */
    public static int queueHenshinSounds(ServerPlayer player, String henshinName) {
        if (player == null) {
            return 0;
        }
        try {
            String n = norm(henshinName);
            // Decade needs an exact match after trimming and lowercasing. Kabuto matches any name
            // containing "kabuto". Every other name, including null, queues nothing and returns 0.
            if ("decade".equals(n)) {
                return queueDecadeFullSequence(player);
            }
            if (n.contains("kabuto")) {
                return queueKabutoFullSequence(player);
            }
            return 0;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.warn("KrcSounds: queueHenshinSounds failed: {}", e.toString());
            return 0;
        }
    }
}
