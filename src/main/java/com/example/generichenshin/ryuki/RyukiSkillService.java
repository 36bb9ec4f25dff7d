/*
 * Runs two server-side skills, a delayed summon and a timed jump-and-dash attack, for players
 * whose worn belt passes the form check in isDecadeRyukiForm. The two try methods check form,
 * cooldown and energy through consumeEnergy, then start sounds, client animations and a Dragreder
 * entity, and record a target or start tick in static maps keyed by player UUID. onPlayerTick
 * reads those maps on every server post-tick. It spawns the queued entity and drives the jump,
 * dash, landing, particle and hit steps by the ticks elapsed since the start. Each hit queues a
 * follow-up magic hit, which processPendingKrcHits counts down. clear wipes every map for a
 * player; it runs when the attack timeline ends, on death and on logout.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 龙骑（含 Decade 龙骑形态）的契约降临与终极降临技能，在服务端执行：
 * - {@link #tryAdvent} / {@link #tryFinalVent} 为触发入口；
 * - 后续的延迟召唤、起跳、前冲与命中判定由 {@link #onPlayerTick} 每 tick 推进。
 *
 * 能量与冷却使用 KRC 的能量条与技能冷却。
 */
public final class RyukiSkillService {

    // ---- 音效 ----
    private static final ResourceLocation ADVENT_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");
    /**
     * Both IDs are turned into variable-range sound events inside playSound each time they play,
     * so no registry entry is looked up here.
     */
    private static final ResourceLocation FINAL_VENT_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_vent");

    // ---- 能量、冷却与召唤 ----
    private static final double ADVENT_ENERGY_COST = 100.0;
    /**
     * Energy is checked against, and subtracted from, the base value of the ability meter
     * attribute in consumeEnergy; creative players skip both the check and the payment.
     */
    private static final double FINAL_VENT_ENERGY_COST = 150.0;
    /**
     * Both skills write their cooldown through the same KrcCompat call, and consumeEnergy refuses
     * while it is above zero, so either skill blocks the other until it expires.
     */
    private static final int ADVENT_COOLDOWN_TICKS = 200; // ≈10s
    private static final int FINAL_VENT_COOLDOWN_TICKS = 190; // ≈9.5s
    /**
     * Added to the player's tickCount when queued. A trigger at tickCount 500 spawns on the first
     * post-tick whose tickCount is 520 or later.
     */
    private static final int ADVENT_SPAWN_DELAY = 20; // ≈1.0s 召唤前摇
    /**
     * Used to inflate the player's bounding box on every side, so the search area is a box rather
     * than a sphere.
     */
    private static final double LOCK_RANGE = 7.5; // 终极降临时给周围目标加抗火的范围

    // ---- 终极降临时间线 ----
    private static final int FINAL_VENT_ACTIVE_TICKS = 170; // 全程时长（≈8.5s）
    /**
     * These offsets are ticks elapsed since the start tick stored in FINAL_ACTIVE. The jump fires
     * at 105, the explosion particles at 140 and the dash flag at 141, and all state is cleared at
     * 170.
     */
    private static final int FINAL_VENT_JUMP_TICK = 105;
    private static final int FINAL_VENT_DASH_TICK = 141;
    private static final int FINAL_VENT_EXPLODE_TICK = 140; // 爆炸粒子演出时刻
    /**
     * Set as the whole velocity with zero horizontal parts, so the jump goes straight up from
     * wherever the player stands.
     */
    private static final double FINAL_VENT_JUMP_VELOCITY_Y = 1.75; // 起跳垂直速度
    /**
     * Multiplies only the X and Z parts of the look vector, so looking nearly straight down gives
     * almost no forward motion.
     */
    private static final double FINAL_VENT_DASH_SPEED = 1.6; // 前冲力度
    /**
     * Written into the vertical velocity again on every airborne dash tick, so the downward speed
     * does not build up across those ticks the way a free fall would.
     */
    private static final double FINAL_VENT_DASH_DOWN = -0.8; // 前冲时的下压速度（负 Y）
    /**
     * 终极降临的基础伤害，也是延迟补上的魔法伤害。
     */
    private static final float FINAL_VENT_DAMAGE = 5.0F;
    /**
     * A target counts when its box overlaps the player's box grown by this many blocks on each
     * side.
     */
    private static final double HIT_RANGE = 2.5; // 伤害命中判定半径

    /** 落地后再等待多少 tick 才停止动画。 */
    private static final int LAND_RECOVER_DELAY = 10;

    // ---- 按 tick 推进的状态 ----
    private static final Map<UUID, Integer> PENDING_ADVENT = new ConcurrentHashMap<>();
    /**
     * Holds the tickCount at which the attack started. While the key is present, tryFinalVent
     * refuses a second trigger, and only clear removes it.
     */
    private static final Map<UUID, Integer> FINAL_ACTIVE = new ConcurrentHashMap<>();
    /**
     * One-shot flags, because elapsed stays past each threshold for many ticks and each step must
     * run once per use.
     */
    private static final Set<UUID> FINAL_JUMPED = ConcurrentHashMap.newKeySet();
    /**
     * Besides marking that the dash has started, this flag gates the per-tick dash push and the
     * hit checks; the landing recovery removes it, which ends both.
     */
    private static final Set<UUID> FINAL_DASHED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> FINAL_LANDED = new ConcurrentHashMap<>(); // 首次落地 tick
    private static final Set<UUID> FINAL_EXPLODED = ConcurrentHashMap.newKeySet(); // 爆炸演出只播一次
    /**
     * The outer key is the attacker. The inner set is created on the first dash tick and kept
     * until clear, even after the dash flag is dropped.
     */
    private static final Map<UUID, Set<UUID>> FINAL_HIT = new ConcurrentHashMap<>(); // 同一目标每次只命中一次
    /**
     * Each count is decremented once per tick of the attacker. A target hit at tickCount T
     * therefore takes the magic damage at T+11, if the attacker's state has not been cleared by
     * then.
     */
    private static final Map<UUID, Map<UUID, Integer>> PENDING_KRC_HITS = new ConcurrentHashMap<>(); // 待补魔法伤害的目标及剩余 tick
    private static final int KRC_HIT_DELAY = 11; // 延迟补魔法伤害的 tick 数

    private RyukiSkillService() {}

    /**
     * 清除该玩家的所有技能状态。
     */
    public static void clear(UUID player) {
        // Removing absent keys does nothing, so this is safe to call at any point. It cancels a
        // queued summon and any pending follow-up hits, but leaves spawned entities, cooldown and
        // energy as they are.
        PENDING_ADVENT.remove(player);
        FINAL_ACTIVE.remove(player);
        FINAL_JUMPED.remove(player);
        FINAL_DASHED.remove(player);
        FINAL_LANDED.remove(player);
        FINAL_EXPLODED.remove(player);
        FINAL_HIT.remove(player);
        PENDING_KRC_HITS.remove(player);
    }

    // =========================================================================
    // 触发入口
    // =========================================================================

    /**
     * 契约降临：扣除能量并设置冷却，播放音效与动画，{@link #ADVENT_SPAWN_DELAY} tick 后由 {@link #onPlayerTick} 召唤 Dragreder。
     *
     * @return 不是龙骑形态时返回 false，否则返回 true（包括能量或冷却不足）
     */
    public static boolean tryAdvent(ServerPlayer player) {
        // False is returned only when the form does not match; once it matches, the result is true
        // even if payment fails.
        if (!isDecadeRyukiForm(player)) return false;
        final UUID id = player.getUUID();
        // A failed payment still returns true. consumeEnergy has already shown the low-energy
        // message if energy was short, while a refusal during cooldown is silent.
        if (!consumeEnergy(player, ADVENT_ENERGY_COST, ADVENT_COOLDOWN_TICKS)) return true;
        // 先移除该玩家已有的契约降临 Dragreder
        clearAdventDragreders(player);
        playSound(player, ADVENT_SOUND);
        sendPlayerAnimation(player, "ryuki_vent");
        // Overwrites any earlier queued tick, so at most one summon is pending per player.
        PENDING_ADVENT.put(id, player.tickCount + ADVENT_SPAWN_DELAY);
        GenericHenshinMod.LOGGER.info(
                "RyukiSkill: {} 契约降临触发（-100 能量，冷却 200t），{}t 后召唤 Dragreder",
                player.getName().getString(),
                ADVENT_SPAWN_DELAY);
        return true;
    }

    /**
     * 终极降临：扣除能量并设置冷却，播放音效与动画，给自身加抗火与缓慢，给周围目标加抗火并召唤 Dragreder；
     * 之后的起跳、前冲与命中由 {@link #onPlayerTick} 推进。
     *
     * @return 不是龙骑形态或正在进行中时返回 false，否则返回 true（包括能量或冷却不足）
     */
    public static boolean tryFinalVent(ServerPlayer player) {
        if (!isDecadeRyukiForm(player)) return false;
        final UUID id = player.getUUID();
        // Checked before paying, so a retry during the 170-tick run costs no energy and does not
        // reset the cooldown.
        if (FINAL_ACTIVE.containsKey(id)) return false; // 正在进行中
        if (!consumeEnergy(player, FINAL_VENT_ENERGY_COST, FINAL_VENT_COOLDOWN_TICKS)) return true;
        playSound(player, FINAL_VENT_SOUND);
        // 起跳前保持抗火并定身
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, FINAL_VENT_JUMP_TICK, 245, false, false));
        player.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, FINAL_VENT_JUMP_TICK, 245, false, false));
        sendPlayerAnimation(player, "ryuki_final_vent");
        // The start tick below is recorded even when this branch is skipped, so the timeline runs
        // either way.
        if (player.level() instanceof ServerLevel level) {
            markTargetsFireResistant(level, player);
            spawnDragreder(level, player, DragrederEntity.MODE_FINAL);
        }
        // Elapsed time in onPlayerTick is measured against this player's own tickCount.
        FINAL_ACTIVE.put(id, player.tickCount);
        GenericHenshinMod.LOGGER.info(
                "RyukiSkill: {} 终极降临触发（-150 能量，冷却 190t），{}t 后跳起，激活 {}t",
                player.getName().getString(),
                FINAL_VENT_JUMP_TICK,
                FINAL_VENT_ACTIVE_TICKS);
        return true;
    }

    // =========================================================================
    // 每 tick 调度
    // =========================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored; all state and effects are handled on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        final UUID id = player.getUUID();

        // （1）延迟召唤契约降临 Dragreder
        Integer spawnAt = PENDING_ADVENT.get(id);
        // Uses >= rather than == so a missed tick still spawns, and the key is removed first so
        // the spawn happens only once.
        if (spawnAt != null && player.tickCount >= spawnAt) {
            PENDING_ADVENT.remove(id);
            if (player.level() instanceof ServerLevel serverLevel) {
                spawnDragreder(serverLevel, player, DragrederEntity.MODE_ADVENT);
                serverLevel.sendParticles(
                        ParticleTypes.GLOW,
                        player.getX(),
                        player.getY() + 1,
                        player.getZ(),
                        30,
                        0.5,
                        0.6,
                        0.5,
                        0.05);
                GenericHenshinMod.LOGGER.info("RyukiSkill: {} 契约降临 Dragreder 已召唤（50t 后消失）", player.getName().getString());
            }
        }

        // （2）终极降临时间线：到时清除状态，到起跳时刻起跳
        Integer finalStart = FINAL_ACTIVE.get(id);
        // Runs before the early return so follow-up hits keep counting down after the attack ends.
        // However, clear at the 170-tick mark, reached just below on the same tick, drops any
        // entries still pending.
        processPendingKrcHits(player);
        if (finalStart == null) return;
        int elapsed = player.tickCount - finalStart;
        // Example: a start at tickCount 1000 jumps at 1105, shows particles at 1140, sets the dash
        // flag at 1141 and clears at 1170. Any step not done by then, including landing recovery,
        // is discarded with the state.
        if (elapsed >= FINAL_VENT_ACTIVE_TICKS) {
            clear(id);
            return;
        }
        if (elapsed >= FINAL_VENT_JUMP_TICK && !FINAL_JUMPED.contains(id)) {
            FINAL_JUMPED.add(id);
            player.setDeltaMovement(0, FINAL_VENT_JUMP_VELOCITY_Y, 0);
            // Setting hurtMarked makes the server send the new velocity to the client on this
            // tick.
            player.hurtMarked = true;
            GenericHenshinMod.LOGGER.info("RyukiSkill: {} 终极降临起跳（垂直 {}）", player.getName().getString(), FINAL_VENT_JUMP_VELOCITY_Y);
        }
        // （3）到前冲时刻后开始帝骑式冲刺
        if (elapsed >= FINAL_VENT_DASH_TICK && !FINAL_DASHED.contains(id)) {
            FINAL_DASHED.add(id);
            GenericHenshinMod.LOGGER.info(
                    "RyukiSkill: {} 终极降临前倾完成，开始帝骑式冲刺（前冲 {} 下压 {}）",
                    player.getName().getString(),
                    FINAL_VENT_DASH_SPEED,
                    FINAL_VENT_DASH_DOWN);
        }
        // Runs on every tick from the one that sets the dash flag until the player touches the
        // ground.
        if (FINAL_DASHED.contains(id) && !player.onGround()) {
            // 落地前每 tick 沿视线方向前冲并下压
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(
                    look.x * FINAL_VENT_DASH_SPEED, FINAL_VENT_DASH_DOWN, look.z * FINAL_VENT_DASH_SPEED);
            player.hurtMarked = true;
        }
        // 落地判定：记录首次落地时刻，延迟 LAND_RECOVER_DELAY tick 再停止动画
        if (FINAL_DASHED.contains(id) && player.onGround() && !FINAL_LANDED.containsKey(id)) {
            FINAL_LANDED.put(id, player.tickCount);
        }
        Integer landedAt = FINAL_LANDED.get(id);
        // Example: landing at tickCount 1150 stops the animation at 1160. Removing FINAL_DASHED
        // here also ends the dash push and the hit checks.
        if (landedAt != null && player.tickCount >= landedAt + LAND_RECOVER_DELAY) {
            FINAL_LANDED.remove(id);
            FINAL_DASHED.remove(id);
            stopPlayerAnimation(player);
        }
        // （4）爆炸粒子演出，只播一次
        if (elapsed >= FINAL_VENT_EXPLODE_TICK && !FINAL_EXPLODED.contains(id)) {
            FINAL_EXPLODED.add(id);
            if (player.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(
                        ParticleTypes.FLAME, player.getX(), player.getY(), player.getZ(), 5, 0.1, 0.1, 0.1, 0.1);
                serverLevel.sendParticles(
                        ParticleTypes.EXPLOSION,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        75,
                        0.2,
                        0.2,
                        0.2,
                        0.1);
                GenericHenshinMod.LOGGER.info("RyukiSkill: {} 终极降临命中演出（爆炸粒子）", player.getName().getString());
            }
        }
        // （5）碰撞伤害：冲刺中每 tick 检查 HIT_RANGE 内的存活实体，每个目标只命中一次
        if (FINAL_DASHED.contains(id) && player.level() instanceof ServerLevel serverLevel) {
            // Created on first use and kept until clear, so a target hit earlier in the run stays
            // excluded even if it stays in range.
            Set<UUID> hit = FINAL_HIT.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(
                    LivingEntity.class, player.getBoundingBox().inflate(HIT_RANGE), e -> e != player
                            && e.isAlive()
                            && !(e instanceof Player p && p.isCreative()));
            for (LivingEntity target : targets) {
                // Set.add returns false for a UUID already present, so this one call both checks
                // for and records the hit.
                if (!hit.add(target.getUUID())) continue; // 已命中过
                // 基础伤害加上摔落距离
                float baseDmg = FINAL_VENT_DAMAGE + player.fallDistance;
                if (player.hasEffect(MobEffects.DAMAGE_BOOST)) {
                    // 力量每级 +3
                    baseDmg += (player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
                }
                AttributeInstance scaleAttr = player.getAttribute(Attributes.SCALE);
                if (scaleAttr != null && scaleAttr.getValue() > 0) {
                    baseDmg *= (float) scaleAttr.getValue(); // 按体型缩放
                }
                // nextFloat returns a value in [0, 1), so the multiplier is at least 1 and below
                // 2.
                float dmg = baseDmg * (1f + player.getRandom().nextFloat()); // 1~2 倍随机爆发
                player.resetFallDistance();
                // 沿视线方向击退目标
                target.push(player.getLookAngle().scale(1.5));
                player.hurtMarked = true;
                // The player is both the direct and the causing entity, and the player's position
                // is the source position.
                DamageSource src = new DamageSource(
                        player.registryAccess()
                                .lookupOrThrow(Registries.DAMAGE_TYPE)
                                .getOrThrow(RiderDamageTypes.RIDER_KICK),
                        player,
                        player,
                        player.position());
                target.hurt(src, dmg);
                // 血量低于三分之一时附加爆炸效果
                if (target.getHealth() < target.getMaxHealth() / 3.0F) {
                    target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
                }
                // 无破坏的爆炸演出
                serverLevel.explode(null, target.getX(), target.getY(), target.getZ(), 0F, Level.ExplosionInteraction.NONE);
                serverLevel.sendParticles(
                        ParticleTypes.EXPLOSION_EMITTER,
                        target.getX(),
                        target.getY(),
                        target.getZ(),
                        30,
                        0.2,
                        0.3,
                        0.2,
                        1.0);
                serverLevel.playSound(
                        null,
                        target.getX(),
                        target.getY(),
                        target.getZ(),
                        SoundEvents.DRAGON_FIREBALL_EXPLODE,
                        SoundSource.NEUTRAL,
                        1.0F,
                        1.0F);
                // Queues a follow-up for this target. The hit set above keeps the same target from
                // being queued twice in one use.
                PENDING_KRC_HITS
                        .computeIfAbsent(id, k -> new ConcurrentHashMap<>())
                        .put(target.getUUID(), KRC_HIT_DELAY);
                GenericHenshinMod.LOGGER.info(
                        "RyukiSkill: {} 终极降临踢中 {} -> KRC 骑士踢伤害 {}(随机1~2倍)，{}t 后补 {} 点魔法伤害",
                        player.getName().getString(),
                        target.getName().getString(),
                        dmg,
                        KRC_HIT_DELAY,
                        FINAL_VENT_DAMAGE);
            }
        }
    }

    /**
     * 延迟补伤害：{@link #PENDING_KRC_HITS} 中计数归零的目标若仍存活，受到一次魔法伤害。
     */
    private static void processPendingKrcHits(ServerPlayer player) {
        final UUID id = player.getUUID();
        Map<UUID, Integer> pending = PENDING_KRC_HITS.get(id);
        if (pending == null || pending.isEmpty()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        // The iterator lets entries be removed while looping. Counts drop by one per call, so this
        // must run exactly once per attacker tick, as onPlayerTick does.
        Iterator<Map.Entry<UUID, Integer>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            int remaining = entry.getValue() - 1;
            if (remaining > 0) {
                entry.setValue(remaining);
                continue;
            }
            it.remove();
            // The target is looked up only in the attacker's current level. If it is not found
            // there, its entry is still removed and nothing is dealt.
            Entity e = serverLevel.getEntity(entry.getKey());
            if (e instanceof LivingEntity living && living.isAlive()) {
                // Uses the plain magic damage source, with no attacker attached, rather than the
                // kick's source.
                living.hurt(player.damageSources().magic(), FINAL_VENT_DAMAGE);
                GenericHenshinMod.LOGGER.info(
                        "RyukiSkill: {} 终极降临补魔法伤害 {} -> {} 点魔法伤害",
                        player.getName().getString(),
                        living.getName().getString(),
                        FINAL_VENT_DAMAGE);
            }
        }
    }

    // =========================================================================
    // 生命周期（死亡/下线 → 清除状态）
    // =========================================================================

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Fires for every living death, but only state for server players is cleared, so a user
        // who dies loses the timeline and any queued follow-up hits.
        if (event.getEntity() instanceof ServerPlayer player) clear(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player.getUUID());
    }

    // =========================================================================
    // 内部助手
    // =========================================================================

    /** 玩家已变身，且腰带属于 Ryuki，或属于 Decade 且当前形态为 Ryuki。 */
    private static boolean isDecadeRyukiForm(ServerPlayer player) {
        // Any exception or error from the compatibility layer is caught and treated as no match,
        // which leaves both skills inactive for that call.
        try {
            // Rejects in order: compatibility not initialised, not transformed, no belt item in
            // the feet slot, then no rider name.
            if (!KrcCompat.ensureInit()) return false;
            if (!KrcCompat.isTransformed(player)) return false;
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
            String rider = KrcCompat.getRiderName(feet.getItem());
            if (rider == null) return false;
            String lower = rider.toLowerCase();
            // Lower-cased substring tests, so any rider name containing the text matches. Only
            // names containing the other keyword go on to the form lookup.
            if (lower.contains("ryuki")) return true;
            if (!lower.contains("decade")) return false;
            String formId = currentFormId(player, feet);
            return formId != null && formId.toLowerCase().contains("ryuki");
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("RyukiSkill: form check failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Tries, in order, the first of six form slots holding an id that is not one of the belt's
     * base forms, then the last form saved in config for this player and belt serial, then the
     * belt's first base form, and finally an empty string.
     */
    private static String currentFormId(ServerPlayer player, ItemStack feet) {
        try {
            List<String> baseIds = KrcCompat.getBeltBaseFormIds(feet.getItem());
            // Probes slots 0 to 5. An exception in any slot abandons the whole scan and falls
            // through to the saved-form lookup.
            for (int i = 0; i < 6; i++) {
                String id = KrcCompat.getFormItemId(feet, i);
                if (id != null && !id.isEmpty() && !baseIds.contains(id)) return id;
            }
        } catch (Throwable ignored) {
        }
        try {
            String serialId = KrcCompat.ensureBeltSerial(feet);
            String formId = serialId == null ? null : HenshinConfig.lastForm(player.getUUID(), serialId);
            if (formId != null && !formId.isEmpty()) return formId;
            List<String> ids = KrcCompat.getBeltBaseFormIds(feet.getItem());
            // An empty string rather than null means no form was found, and the caller's contains
            // test then fails.
            return ids.isEmpty() ? "" : ids.get(0);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 检查冷却与能量，非创造模式扣除能量，然后设置冷却。
     *
     * @return true 表示已扣能量并设置冷却；false 表示冷却中或能量不足
     */
    private static boolean consumeEnergy(ServerPlayer player, double cost, int cooldownTicks) {
        // Cooldown is checked before energy, so no message is shown during cooldown. Creative
        // players skip the energy test but still receive the cooldown.
        if (KrcCompat.getAbilityCooldown(player) > 0) return false;
        if (!player.isCreative() && KrcCompat.getAbilityMeter(player) < cost) {
            player.displayClientMessage(
                    Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return false;
        }
        if (!player.isCreative()) {
            AttributeInstance meter = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
            // The check above ensures the meter held at least the cost, so 180 energy paying 150
            // leaves 30. If the attribute is missing, nothing is deducted but the cooldown is
            // still set.
            if (meter != null) meter.setBaseValue(meter.getBaseValue() - cost);
        }
        KrcCompat.setAbilityCooldown(player, cooldownTicks);
        return true;
    }

    private static void markTargetsFireResistant(ServerLevel level, ServerPlayer player) {
        // Every living entity in this box except the user is affected, players included.
        AABB box = player.getBoundingBox().inflate(LOCK_RANGE);
        List<LivingEntity> nearby = level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e != player && e.isAlive());
        for (LivingEntity living : nearby) {
            // 抗火 200t（10s），隐藏粒子
            living.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 245, false, false));
        }
    }

    private static void spawnDragreder(ServerLevel level, ServerPlayer player, int mode) {
        // Owner and mode are set before the entity joins the world. It is placed at the player's
        // feet with a random yaw in [0, 360) and zero pitch.
        DragrederEntity dragreder = new DragrederEntity(GenericHenshinMod.DRAGREDER.get(), level);
        dragreder.setup(player.getUUID(), mode);
        dragreder.moveTo(
                player.getX(), player.getY(), player.getZ(), level.getRandom().nextFloat() * 360F, 0);
        level.addFreshEntity(dragreder);
    }

    private static void clearAdventDragreders(ServerPlayer player) {
        // Searches only within 64 blocks of the player in the current level; matching entities
        // farther away or in other levels are kept.
        if (!(player.level() instanceof ServerLevel level)) return;
        UUID id = player.getUUID();
        List<DragrederEntity> old = level.getEntitiesOfClass(
                DragrederEntity.class,
                player.getBoundingBox().inflate(64.0),
                e -> e.isAlive()
                        && e.isAdvent()
                        && id.equals(e.getOwnerUUID()));
        // discard removes the entity outright instead of killing it.
        for (DragrederEntity entity : old) entity.discard();
    }

    private static void playSound(ServerPlayer player, ResourceLocation id) {
        // Passing null as the player means every nearby client hears the sound, the user included.
        player.level()
                .playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvent.createVariableRangeEvent(id),
                        SoundSource.PLAYERS,
                        1.0F,
                        1.0F);
    }

    /**
     * 向同一维度的客户端发送玩家动画指令。
     */
    private static void sendPlayerAnimation(ServerPlayer player, String name) {
        // Sent to every player in the dimension, the user included, and identifies the player by
        // entity id rather than UUID.
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(
                    level, new PlayerAnimationPacket(player.getId(), name));
        }
    }

    /** 向同一维度的客户端发送停止玩家动画的指令。 */
    private static void stopPlayerAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(
                    level, new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
