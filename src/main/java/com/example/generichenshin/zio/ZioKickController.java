/*
 * Runs a scripted rider kick for a player whose feet-slot belt has a rider name containing "zi_o".
 * tryKick checks that the player is eligible, charges the KRC ability meter, sets the ability
 * cooldown, broadcasts the kick animation and stores a KickState under the player's UUID. Each
 * later call to tick reads that state and picks a phase from the ticks elapsed since the start:
 * hold, launch, then a steered flight that hits nearby living entities every tick. On landing or
 * timeout it plays the kick-over animation and, 20 ticks later, endKick stops the animation,
 * refunds the meter and drops the state.
 */
package com.example.generichenshin.zio;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Custom rider kick for ZI-O, driven by its own animation packets.
 *
 * <b>Implementation</b>:
 *   - Cost 150 from the KRC ability meter
 *     ({@link KrcCompat#getAbilityMeterAttribute()}), not charged in
 *     creative; 100 is refunded when the kick ends.
 *   - Phases: prep (held in place), launch, forward dash until landing or
 *     timeout, then kick_over.
 *   - During the flight, nearby mobs get a harmless explosion effect and
 *     rider kick damage.
 */
public final class ZioKickController {

    public static final int ENERGY_COST = 150;
    private static final int ENERGY_REFUND = 100;

    /**
     * Written into the KRC ability cooldown, which tryKick checks before it starts a kick.
     */
    private static final int COOLDOWN_TICKS = 100;
    /**
     * Only look.x and look.z are scaled, so looking level along +X gives an x velocity of 1.6, and
     * pitching up or down lowers the horizontal speed.
     */
    private static final double DASH_FORWARD = 1.6;
    private static final double JUMP_Y = 0.7;
    /**
     * The bounding box grows by 2.5 on every axis, so the reach is a box around the player, not a
     * sphere.
     */
    private static final double AOE_RADIUS = 2.5;
    /**
     * Ticks that the kick-over animation runs before endKick; it also feeds the hard end time in
     * tick.
     */
    private static final int KICK_OVER_TICKS = 20;

    /**
     * An entry means a kick is in progress. It is removed by endKick, by death in tick, or by
     * clear.
     */
    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    private ZioKickController() {}

    /**
     * Every refusal check runs before any meter is spent. An active kick returns true without
     * charging again, and because that check comes before the water check, it returns true even in
     * water. Any exception is logged and reported as false.
     */
    public static boolean tryKick(ServerPlayer player) {
        try {
            if (!KrcCompat.ensureInit()) return false;
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String riderName = KrcCompat.getRiderName(belt.getItem());
            if (riderName == null || !riderName.toLowerCase().contains("zi_o")) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            if (KrcCompat.getAbilityCooldown(player) > 0) return false;
            if (ACTIVE.containsKey(player.getUUID())) return true;

            // Refuse to fire while in water.
            if (player.isInWater()) return false;

            // Any form id containing "trinity" selects the Trinity timings. An empty id falls back
            // to the plain ZIO kick.
            String formId = currentFormId(player, belt).toLowerCase();
            KickType type = formId.contains("trinity") ? KickType.ZIO_TRINITY : KickType.ZIO;
            GenericHenshinMod.LOGGER.info("ZioKickController: {} -> 时王骑士踢 anim={} formId={}",
                    player.getName().getString(), type.animName, formId);

            // 检查 KRC ability meter ≥ cost
            double meter = KrcCompat.getAbilityMeter(player);
            // Creative players skip the meter check and are never charged. In survival a meter of
            // 149 is refused, and 150 is accepted and drops to 0.
            if (!player.isCreative() && meter < ENERGY_COST) return false;

            if (!player.isCreative()) setAbilityMeter(player, meter - ENERGY_COST);
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
            sendAnimation(player, type.animName);
            // startTick is the origin for every phase boundary that tick compares against.
            ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
            GenericHenshinMod.LOGGER.info("ZioKickController: {} 骑士踢启动 anim={} meter={}",
                    player.getName().getString(), type.animName, meter);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("ZioKickController.tryKick failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Non-server players are ignored, so the client side never runs the kick physics.
     */
    public static void tick(net.minecraft.world.entity.player.Player playerRaw) {
        if (!(playerRaw instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        KickState state = ACTIVE.get(uuid);
        if (state == null) return;

        // On death only the state is dropped. The stop packet and the refund are sent by endKick
        // alone.
        if (!player.isAlive()) {
            ACTIVE.remove(uuid);
            return;
        }

        // With ZIO timings, t from 0 to 34 holds the player, 35 to 44 launches, and from 45 on is
        // flight with flightT = t - 45.
        int t = player.tickCount - state.startTick;
        KickType type = state.type;

        if (state.finished) {
            ACTIVE.remove(uuid);
            return;
        }

        // ---- kick_prep (hold horizontal position) ------------------------
        if (t < type.prepTicks) {
            player.setDeltaMovement(0, player.getDeltaMovement().y, 0);
            player.hurtMarked = true;
            return;
        }

        // ---- kick_start (launch upward) ----------------------------------
        if (t < type.kickStartTicks) {
            Vec3 look = player.getLookAngle();
            // Rewritten on every launch tick, so gravity does not act for the 10 launch ticks of
            // either kick type.
            player.setDeltaMovement(look.x * 0.6, JUMP_Y, look.z * 0.6);
            player.hurtMarked = true;
            return;
        }

        // ---- kick_flight (dash forward until landing) --------------------
        int flightT = t - type.kickStartTicks;

        // 每 tick 造成范围破坏
        if (!state.kickOverPlayed) {
            // Runs on every flight tick until the kick-over starts, so a mob that stays in range
            // is hit on several ticks in a row.
            tickKickDecade(player);
        }
        boolean onGround = player.onGround();

        // maintain forward lock-on
        if (!onGround) {
            Vec3 look = player.getLookAngle();
            Vec3 v = player.getDeltaMovement();
            // Vertical velocity is kept, so gravity brings the player down while the horizontal
            // direction follows the view each tick.
            player.setDeltaMovement(look.x * DASH_FORWARD, v.y, look.z * DASH_FORWARD);
            player.hurtMarked = true;
        }

        // landing → kick_over
        if (onGround && !state.kickOverPlayed) {
            state.kickOverPlayed = true;
            state.kickOverStartTick = player.tickCount;
            sendAnimation(player, type.kickOverAnimName);
        }

        // flight timeout (fallback)
        if (flightT >= type.kickAirMaxTicks && !state.kickOverPlayed) {
            state.kickOverPlayed = true;
            state.kickOverStartTick = player.tickCount;
            sendAnimation(player, type.kickOverAnimName);
        }

        // kick_over end → refund + finish
        int kickOverT = player.tickCount - state.kickOverStartTick;
        // kickOverStartTick is 0 until the kick-over begins, so kickOverT only counts once
        // kickOverPlayed is set. The second branch is a hard end, at flightT 85 for ZIO and 69 for
        // Trinity.
        if (state.kickOverPlayed && kickOverT >= KICK_OVER_TICKS) {
            endKick(player);
        // 保险: 超过 kickAirMaxTicks + 30 无论如何结束
        } else if (flightT >= type.kickAirMaxTicks + KICK_OVER_TICKS + 10) {
            endKick(player);
        }
    }

    /**
     * 半径破坏：每 tick 对 bounding box inflate(2.5) 内生物做爆炸 + 伤害。
     */
    private static void tickKickDecade(ServerPlayer player) {
        // Outside a ServerLevel no entity is hit.
        if (!(player.level() instanceof ServerLevel sl)) return;
        AABB box = player.getBoundingBox().inflate(AOE_RADIUS);
        // Dead entities, the kicker and creative players are left out. Other players in survival
        // are included.
        List<LivingEntity> entities = sl.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !(e instanceof Player p && p.isCreative()));
        for (LivingEntity mob : entities) {
            // For each target: a zero-power explosion with interaction NONE, then particles and
            // sound at the target, then the damage from kickHit.
            double x = mob.getX(), y = mob.getY(), z = mob.getZ();
            // 范围爆炸：无威力爆炸 + EXPLOSION_EMITTER 粒子 + DRAGON_FIREBALL_EXPLODE 音效
            sl.explode(null, x, y, z, 0.0f, Level.ExplosionInteraction.NONE);
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y, z, 30, 0.2, 0.3, 0.2, 1.0);
            sl.playSound(null, x, y, z, SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0f, 1.0f);
            // 实际伤害走 骑 kick DamageSource + EXPLODE effect
            kickHit(player, mob);
        }
    }

    /**
     * The stop packet goes to every player in the dimension. The refund is added to the current
     * meter even for creative players, who were never charged.
     */
    private static void endKick(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl, new StopPlayerAnimationPacket(player.getId()));
        }
        double meterNow = KrcCompat.getAbilityMeter(player);
        setAbilityMeter(player, meterNow + ENERGY_REFUND);
        ACTIVE.remove(player.getUUID());
        GenericHenshinMod.LOGGER.info("ZioKickController: {} 骑士踢结束 refunded={} meter={}",
                player.getName().getString(), ENERGY_REFUND, meterNow + ENERGY_REFUND);
    }

    /**
     * Rider kick damage: base 5 plus fall distance, boosted by PUNCH and
     * strength; targets below a third of their health get EXPLODE.
     */
    private static void kickHit(ServerPlayer player, LivingEntity target) {
        // Example: with fall distance 3, PUNCH amplifier 1 (+2) and Strength amplifier 0 (+3),
        // damage is 5 + 3 + 2 + 3 = 13. Fall distance is cleared after the first target, so any
        // later target gets only the base and the effect bonuses.
        float damage = 5.0F + player.fallDistance;
        player.resetFallDistance();
        // The push follows the full look vector, so a downward gaze also pushes the target down.
        target.push(player.getLookAngle().scale(1.5));
        player.hurtMarked = true;
        if (player.hasEffect(EffectCore.PUNCH)) {
            damage += player.getEffect(EffectCore.PUNCH).getAmplifier() + 1.0F;
        }
        if (player.hasEffect(MobEffects.DAMAGE_BOOST)) {
            damage += (player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        }
        // Both lookups throw if the damage type is missing. On this path, reached from tick,
        // nothing catches the exception, unlike in tryKick.
        Holder<DamageType> kickType = player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RiderDamageTypes.RIDER_KICK);
        target.hurt(new DamageSource(kickType, player, player), damage);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.EXPLOSION,
                    player.getX(), player.getY() + 0.5, player.getZ(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        // Health is checked after the hit. For a target with max health 20, health below about
        // 6.67 gives EXPLODE for 40 ticks at amplifier 3.
        if (target.getHealth() < target.getMaxHealth() / 3.0F) {
            target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
        }
    }

    /**
     * clear drops the state with no stop packet and no refund.
     */
    public static boolean isActive(UUID uuid) { return ACTIVE.containsKey(uuid); }
    public static void clear(UUID uuid) { ACTIVE.remove(uuid); }

    // -----------------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------------

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // The belt serial is the key for the form this player last stored. Without one, the belt's
        // first base form is used, and failing that, "".
        String serial = com.example.generichenshin.compat.KrcCompat.ensureBeltSerial(belt);
        String stored = HenshinConfig.lastForm(player.getUUID(), serial);
        if (stored != null && !stored.isEmpty()) return stored;
        List<String> ids = com.example.generichenshin.compat.KrcCompat.getBeltBaseFormIds(belt.getItem());
        return (ids != null && !ids.isEmpty()) ? ids.get(0) : "";
    }

    /**
     * If the host has no such attribute, nothing is written, so both the charge and the refund are
     * skipped.
     */
    private static void setAbilityMeter(LivingEntity host, double value) {
        AttributeInstance inst =
                host.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (inst != null) inst.setBaseValue(value);
    }

    /**
     * The packet goes to every player in the dimension, the kicker included. Empty names send
     * nothing.
     */
    private static void sendAnimation(ServerPlayer player, String animName) {
        if (animName == null || animName.isEmpty()) return;
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animName));
        }
    }

    // -----------------------------------------------------------------------
    // Types
    // -----------------------------------------------------------------------

    private enum KickType {
        //      anim name               kick_over anim                 prep st air_max
        ZIO        ("zio_rider_kick",         "zio_rider_kick_over",         35, 45, 55),
        /**
         * prep and start are tick counts from the kick's start, and air_max counts flight ticks
         * after start. For Trinity that means 51 ticks of hold, 10 of launch and up to 39 of
         * flight.
         */
        ZIO_TRINITY("zio_trinity_rider_kick", "zio_trinity_rider_kick_over", 51, 61, 39);

        final String animName;
        final String kickOverAnimName;
        final int prepTicks;
        final int kickStartTicks;
        final int kickAirMaxTicks;

        KickType(String anim, String kickOverAnim, int prep, int start, int airMax) {
            this.animName = anim;
            this.kickOverAnimName = kickOverAnim;
            this.prepTicks = prep;
            this.kickStartTicks = start;
            this.kickAirMaxTicks = airMax;
        }
    }

    /**
     * The state is mutable and changed only by tick. kickOverStartTick stays 0 until the kick-over
     * begins.
     */
    private static final class KickState {
        final int startTick;
        final KickType type;
        boolean finished;
        boolean kickOverPlayed;
        int kickOverStartTick;
        KickState(int startTick, KickType type) {
            this.startTick = startTick;
            this.type = type;
            this.finished = false;
            this.kickOverPlayed = false;
            this.kickOverStartTick = 0;
        }
    }
}
