/*
 * Runs on every server-side player tick. It spawns one Zecter entity 1.2 blocks above a player
 * while KabutoHenshinController reports that player active, and forgets them once inactive so the
 * next activation spawns again. The only state is HAS_SPAWNED, a concurrent set of player UUIDs.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Kabuto Zecter 动画调度服务。
 * 当 {@link KabutoHenshinController} 判定玩家处于激活状态时，为其生成一次 Zecter 实体；
 * 失活后清除生成记录。
 */
public final class ZecterHenshinService {

    private static final Set<UUID> HAS_SPAWNED = ConcurrentHashMap.newKeySet();

    private ZecterHenshinService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Nothing runs until KrcCompat initializes, so no spawn and no reset happens while that
        // init keeps returning false.
        if (!KrcCompat.ensureInit()) return;

        UUID uuid = player.getUUID();
        boolean active = KabutoHenshinController.isActive(uuid);

        if (active && !HAS_SPAWNED.contains(uuid)) {
            Level level = player.level();
            KabutoZecterEntity zecter = new KabutoZecterEntity(
                    GenericHenshinMod.KABUTO_ZECTER_ENTITY.get(), level);
            zecter.setPos(player.getX(), player.getY() + 1.2, player.getZ());
            zecter.setup(uuid);
            level.addFreshEntity(zecter);
            HAS_SPAWNED.add(uuid);
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("KabutoZecter: spawned for {}", player.getName().getString());
            }
        } else if (!active) {
            // The record is cleared only on the inactive branch, so a player who stays active gets
            // no second Zecter even if the first one is gone.
            HAS_SPAWNED.remove(uuid);
        }
    }
}
