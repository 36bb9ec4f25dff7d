/*
 * Removes UUID entries from static collections in KickService and PenaltyService once the entity
 * they belong to is gone. A non-player living entity leaving its level clears the kick
 * collections, and a player logging out clears both the kick and the penalty collections. The
 * collections are reached by reflection through the field names in the three arrays. A renamed
 * field therefore shows up only as a logged warning, and a missing class ends the cleanup without
 * any log.
 */
package com.example.generichenshin.addon;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OptimizationService {
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");

    /**
     * Names of static fields on KickService. A field must hold a Map keyed by UUID for removal to
     * take effect, or a Set of UUIDs for KICK_UUID_SETS.
     */
    private static final String[] KICK_UUID_MAPS = {
            "ACTIVE_ABILITY", "ABILITY_TICKS", "CACHED_FORM",
            "MOB_KICK_TARGETS", "MOB_FALL_PROTECT_UNTIL", "MOB_SKILL_LAST_USE"
    };
    private static final String[] KICK_UUID_SETS = {"MOB_METER_ENSURED"};
    private static final String[] PENALTY_UUID_MAPS = {"PENALTY_COOLDOWN_UNTIL", "PENALTY_EQUIP_LOCK_UNTIL"};

    private OptimizationService() {}

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Players are skipped here and cleaned up at logout instead.
        if (!(entity instanceof LivingEntity living) || entity instanceof Player) return;
        UUID uuid = living.getUUID();
        clearKickMaps(uuid);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        clearKickMaps(uuid);
        clearPenaltyMaps(uuid);
    }

    private static void clearKickMaps(UUID uuid) {
        Class<?> clazz = null;
        try {
            // A missing class returns quietly, skipping every field of that class.
            clazz = Class.forName("com.example.generichenshin.service.KickService");
        } catch (ClassNotFoundException ignored) {
            return;
        }

        // Each field is handled in its own try, so one failing name does not stop the others.
        for (String name : KICK_UUID_MAPS) {
            removeFromMap(clazz, name, uuid);
        }
        for (String name : KICK_UUID_SETS) {
            removeFromSet(clazz, name, uuid);
        }
    }

    private static void clearPenaltyMaps(UUID uuid) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("com.example.generichenshin.service.PenaltyService");
        } catch (ClassNotFoundException ignored) {
            return;
        }

        for (String name : PENALTY_UUID_MAPS) {
            removeFromMap(clazz, name, uuid);
        }
    }

    @SuppressWarnings("unchecked")
    private static void removeFromMap(Class<?> clazz, String name, UUID uuid) {
        try {
            var field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            // get(null) reads a static field. A value that is not a Map is skipped without a
            // warning, while a missing field or an access failure is caught and logged.
            if (field.get(null) instanceof Map<?, ?> map) {
                ((Map<UUID, ?>) map).remove(uuid);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to clear {}#{}: {}", clazz.getSimpleName(), name, e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static void removeFromSet(Class<?> clazz, String name, UUID uuid) {
        try {
            var field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            // Same pattern as removeFromMap, for Set-valued fields.
            if (field.get(null) instanceof Set<?> set) {
                ((Set<UUID>) set).remove(uuid);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to clear {}#{}: {}", clazz.getSimpleName(), name, e.toString());
        }
    }
}
