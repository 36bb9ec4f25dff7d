/*
 * Strengthens ability kicks on the server once per player tick. It reads the player's current
 * ability name and ability tick through the compat layers and looks up the name in
 * KICK_WINDOW_START. Once the tick is inside that kick's window, it sweeps a box in front of the
 * player every second tick. kabuto_kick has its own path, with slowness removal, a fast-forward of
 * the early animation, invulnerability and its own damage formula; every other listed kick passes
 * its hits to KrcKabutoCompat.applyKabutoKickHit. Three per-player collections carry state between
 * ticks, and all three are cleared whenever no listed kick is in use or the ability tick is idle.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.compat.KrcCompat;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KabutoSkillService {
    private KabutoSkillService() {}
    /**
     * Per kicking player, the UUIDs of targets already hit in the current kick, so that each
     * target is hit at most once per kick.
     */
    private static final Map<UUID, Set<UUID>> HIT_THIS_KICK = new ConcurrentHashMap<>();
    /**
     * Holds the ability tick at which the current kick's window first fired. A later tick below
     * this value means the ability restarted, which counts as a new kick.
     */
    private static final Map<UUID, Integer> LAST_LOGGED_TICK = new ConcurrentHashMap<>();
    /** Players this class made invulnerable for a kabuto_kick; they lose it when the state is cleared. */
    private static final Set<UUID> KICK_INVULNERABLE = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LoggerFactory.getLogger("GH-Kabuto");

    // 每个能力的攻击窗口起始 tick
    private static final Map<String, Integer> KICK_WINDOW_START = new java.util.HashMap<>();

    static {
        // Keys must match the names returned by getUsedAbility, and any other name counts as no
        // kick. For kabuto_kick only the presence of the key matters, because its window comes
        // from KabutoTuningConfig and not from this value.
        KICK_WINDOW_START.put("kabuto_kick", 60);
        KICK_WINDOW_START.put("rider_kick", 23);
        KICK_WINDOW_START.put("flipped_rider_kick", 23);
        KICK_WINDOW_START.put("kiva_kick", 86);
        KICK_WINDOW_START.put("wizard_kick_flame", 57);
        KICK_WINDOW_START.put("joker_memory_kick", 49);
    }

    /**
     * Returns early for non-server players, when the compat layer fails to initialise or is
     * unavailable, and when the feature is off in config. State is cleared before any window
     * check, so a player who stops kicking loses the granted invulnerability on the next tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (!KrcKabutoCompat.ensureInit() || !KrcKabutoCompat.isAvailable()) return;
        if (!KabutoTuningConfig.kabutoKickEnabled) return;

        String used = KrcKabutoCompat.getUsedAbility(player);
        Integer attackStart = KICK_WINDOW_START.get(used);
        // No listed kick is in use, so drop all per-player state. Invulnerability is revoked only
        // if this class granted it, so invulnerability set elsewhere is left alone.
        if (attackStart == null) {
            HIT_THIS_KICK.remove(player.getUUID());
            LAST_LOGGED_TICK.remove(player.getUUID());
            if (KICK_INVULNERABLE.remove(player.getUUID())) player.setInvulnerable(false);
            return;
        }

        int tick = KrcCompat.getAbilityTick(player);
        // ability_tick<=0 代表空闲，清除状态
        if (tick <= 0) {
            HIT_THIS_KICK.remove(player.getUUID());
            LAST_LOGGED_TICK.remove(player.getUUID());
            if (KICK_INVULNERABLE.remove(player.getUUID())) player.setInvulnerable(false);
            return;
        }

        boolean isKabuto = "kabuto_kick".equals(used);

        // kabuto_kick：移除高等级缓慢，动画开头无敌并快进，攻击窗口内保持无敌
        if (isKabuto) {
            MobEffectInstance slow = player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            // The threshold is inclusive: amplifier 15 and above is removed, and lower slowness
            // from other sources stays.
            if (slow != null && slow.getAmplifier() >= 15) {
                player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }

            // While the tick is below kabutoKickFastForwardUntil, the stored ability tick is
            // rewritten to tick plus kabutoKickFastForwardStep, and the method returns before any
            // hit. Example: tick 10 with step 5 stores 15.
            if (KabutoTuningConfig.kabutoKickFastForward
                    && tick < KabutoTuningConfig.kabutoKickFastForwardUntil) {
                // Invulnerability is turned off again once the kick ends or the ability changes.
                player.setInvulnerable(true);
                KICK_INVULNERABLE.add(player.getUUID());
                KrcKabutoCompat.setAbilityTick(player,
                        tick + KabutoTuningConfig.kabutoKickFastForwardStep);
                return;
            }

            // The window is inclusive at both ends. Between the end of the fast-forward and the
            // window start, invulnerability granted earlier is kept because nothing clears it
            // here.
            if (tick < KabutoTuningConfig.kabutoKickWindowStart
                    || tick > KabutoTuningConfig.kabutoKickWindowEnd) {
                return;
            }
            player.setInvulnerable(true);
            KICK_INVULNERABLE.add(player.getUUID());
        } else {
            // 其他踢：达到攻击窗口起始就生效，不限结束
            if (tick < attackStart) {
                return;
            }
        }

        Integer lastLogged = LAST_LOGGED_TICK.get(player.getUUID());
        // A missing entry or a lower tick marks a new kick. Clearing the hit set lets targets from
        // the previous kick be hit again, and the log line fires once per kick. Example: stored 30
        // and now 25 means the kick restarted.
        if (lastLogged == null || tick < lastLogged) {
            LAST_LOGGED_TICK.put(player.getUUID(), tick);
            HIT_THIS_KICK.remove(player.getUUID());
            LOGGER.info("{} 踢击增强生效（tick={}，前方 3×3 范围）", used, tick);
        }
        // Foot sparks appear only on ability ticks divisible by kabutoKickParticleInterval.
        if (isKabuto && tick % KabutoTuningConfig.kabutoKickParticleInterval == 0) {
            spawnFootElectric(player);
        }
        // Sweeps run only on even ability ticks. The hit set still limits each target to one hit
        // per kick.
        if (tick % 2 == 0) {
            extendedHit(player, used);
        }
    }

    /**
     * Sends sparks 0.15 above the player's feet, spread 0.6 horizontally and 0.08 vertically. The
     * count is twice kabutoKickParticleCount with a floor of 4, so a count of 1 gives 4 and a
     * count of 5 gives 10.
     */
    private static void spawnFootElectric(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        level.sendParticles(KrcKabutoCompat.getElectricSparkParticle(),
                player.getX(),
                player.getY() + 0.15,
                player.getZ(),
                Math.max(4, KabutoTuningConfig.kabutoKickParticleCount * 2),
                0.6, 0.08, 0.6,
                0.05);
    }

    /**
     * Stretches the player's bounding box along the look vector by reach, then grows it by side on
     * every axis. Reach is floored at 0.5 and side at 0.2. Example: reach 3 and side 1 while
     * looking along +X extends the box 3 blocks forward, then adds 1 block on each side and above
     * and below.
     */
    private static void extendedHit(ServerPlayer player, String used) {
        Vec3 look = player.getLookAngle();
        double reach = Math.max(0.5, KabutoTuningConfig.kabutoKickReach);
        double side = Math.max(0.2, KabutoTuningConfig.kabutoKickSide);
        AABB box = player.getBoundingBox()
                .expandTowards(look.scale(reach))
                .inflate(side);

        ServerLevel level = (ServerLevel) player.level();
        boolean isKabuto = "kabuto_kick".equals(used);
        String style = isKabuto ? "kabuto" : "normal";
        // The hit set is created lazily as a concurrent set on the first sweep of a kick.
        Set<UUID> hitSet = HIT_THIS_KICK.computeIfAbsent(player.getUUID(),
                u -> ConcurrentHashMap.newKeySet());

        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                box,
                e -> e != player && e.isAlive() && !e.isSpectator());
        for (LivingEntity target : targets) {
            // Target sparks are sent on every sweep, including for targets that were already hit.
            if (isKabuto) {
                level.sendParticles(KrcKabutoCompat.getElectricSparkParticle(),
                        target.getX(), target.getY() + 0.5, target.getZ(),
                        4, 0.4, 0.4, 0.4, 0.04);
            }

            // Set.add returns false for a target already in the set, so damage, knockback and
            // logging happen only on the first contact.
            if (hitSet.add(target.getUUID())) {
                if (isKabuto) {
                    // 伤害 = (10 + 下落距离 + 效果加成) × SCALE × 随机因子
                    float amount = 10.0f + player.fallDistance;
                    // Fall distance is used up by the first target, so a second target hit in the
                    // same sweep gets none of it.
                    player.resetFallDistance();
                    if (player.hasEffect(EffectCore.PUNCH))
                        amount += (player.getEffect(EffectCore.PUNCH).getAmplifier() + 1);
                    if (player.hasEffect(MobEffects.DAMAGE_BOOST))
                        amount += 3.0f * (player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1);
                    // Scale multiplies the sum only when the attribute exists and is positive.
                    // Example: fall 4, PUNCH amplifier 1 (+2) and Strength amplifier 0 (+3) give
                    // 19; with scale 1 and a random draw of 0.5, the total is 19 × 1.5 = 28.5.
                    if (player.getAttribute(Attributes.SCALE) != null && player.getAttribute(Attributes.SCALE).getValue() > 0)
                        amount *= (float) player.getAttribute(Attributes.SCALE).getValue();
                    // The random factor lies in the range 1 to 2, excluding 2, so damage ranges
                    // from the base value up to nearly double it.
                    float randomFactor = 1.0f + player.getRandom().nextFloat();
                    float total = amount * randomFactor;
                    target.push(player.getLookAngle().scale(2.0));
                    player.hurtMarked = true;
                    // Uses the RIDER_KICK damage type with the player as both direct and causing
                    // entity. getOrThrow throws if that type is missing from the registry.
                    target.hurt(new DamageSource(
                            player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                                    .getOrThrow(RiderDamageTypes.RIDER_KICK),
                            player, player, player.position()), total);
                    level.sendParticles(ParticleTypes.EXPLOSION,
                            player.getX(), player.getY() + 0.5, player.getZ(),
                            1, 0d, 0d, 0d, 0d);
                    // The check runs after the damage, so a target left under a third of its
                    // maximum health receives EXPLODE for 40 ticks at amplifier 3.
                    if (target.getHealth() < target.getMaxHealth() / 3F)
                        target.addEffect(new MobEffectInstance(
                                EffectCore.EXPLODE, 40, 3, false, true));
                    // The logged base value is recomputed as total divided by the random factor.
                    LOGGER.info("{} 甲斗骑士踢命中 {}：基础 {} × 随机 {} 倍 = {}",
                            player.getName().getString(), target.getName().getString(),
                            total / randomFactor, randomFactor, total);
                } else {
                    // In this branch style is always "normal", and all damage comes from the
                    // compat call.
                    KrcKabutoCompat.applyKabutoKickHit(player, target, style);
                }
                // Every first hit, of either kick type, gets a horizontal push of 1.4 along the
                // player's yaw with pitch ignored, plus 0.3 upward. For kabuto_kick this adds to
                // the look-direction push applied above.
                Vec3 dir = Vec3.directionFromRotation(0, player.getYRot());
                target.push(dir.x * 1.4, 0.3, dir.z * 1.4);
                target.hurtMarked = true;

                if (isKabuto) {
                    level.sendParticles(KrcKabutoCompat.getElectricSparkParticle(),
                            target.getX(), target.getY() + 0.5, target.getZ(),
                            36, 0.7, 0.7, 0.7, 0.1);
                }

                LOGGER.info("{} 踢击补伤害命中 {}（3×3 范围）", used, target.getName().getString());
            }
        }
    }
}
