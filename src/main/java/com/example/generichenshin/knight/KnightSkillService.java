/*
 * Runs two energy-costing abilities for a player whose worn belt resolves to a knight rider or
 * form, timing both by per-player tick stamps kept in static concurrent maps and sets. tryAdvent
 * and tryFinalVent check the form, spend energy, set the cooldown and record a tick. onPlayerTick,
 * subscribed to the post-tick event, compares player.tickCount against those stamps. It spawns
 * Darkwing entities, launches and steers the kick, applies the landing damage and counts down
 * delayed magic follow-up hits. The launch, dash start and landing stages are each guarded by a
 * marker set. Death, logout, the cast's end and a hard timeout all call clear to drop the player's
 * entries.
 */
package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 骑士（Knight）技能：
 *   契约降临 Advent —— 20t 前摇后召唤 Darkwing。
 *   终极降临 Final Vent —— 20t 后向上跳（垂直 1.75）并召唤 Darkwing，38t 开始骑士踢冲刺，
 *       落地时对 7.5 格内目标造成骑士踢伤害（5 + 下落距离 + 力量加成，随机 1~2 倍），
 *       命中后低血量目标附加 EXPLODE，并在延迟后追加魔法伤害。
 *
 * 状态靠 tick 内时间戳推进。
 */
public final class KnightSkillService {
    /**
     * Costs are subtracted from the base value of the ability meter attribute in consumeEnergy,
     * and a caster below the cost is refused; creative players pay nothing but still receive the
     * cooldown.
     */
    private static final double ADVENT_ENERGY_COST = 100.0d;
    private static final double FINAL_VENT_ENERGY_COST = 150.0d;
    private static final int ADVENT_COOLDOWN_TICKS = 200;     // 契约降临 10 秒
    private static final int FINAL_VENT_COOLDOWN_TICKS = 190; // 终极降临 9.5 秒

    /**
     * Offsets are counted from the cast tick: a Final Vent cast at tickCount 500 launches at 520
     * and starts steering at 538, and an Advent cast at 300 spawns its Darkwing at 320.
     */
    private static final int ADVENT_SPAWN_DELAY = 20;
    private static final int FINAL_JUMP_TICK = 20;     // 终极降临跳起时刻
    private static final int FINAL_DASH_TICK = 38;     // 终极降临开始冲刺
    private static final double FINAL_JUMP_VELOCITY_Y = 1.75d;
    /**
     * The dash velocity is rebuilt on every airborne tick from the horizontal look components
     * times 2.0, with a fixed vertical of -1.0; looking level along +Z, look (0, 0, 1) gives
     * velocity (0, -1.0, 2.0).
     */
    private static final double FINAL_DASH_SPEED = 2.0d;
    private static final double FINAL_DASH_DOWN = -1.0d;

    /**
     * Used twice: as the base of the landing kick and as the fixed amount of each delayed magic
     * follow-up hit.
     */
    private static final float FINAL_VENT_DAMAGE = 5.0f;   // 终极降临基础伤害
    private static final float ADVENT_DAMAGE = 6.0f;
    private static final double HIT_RANGE = 2.5d;
    private static final double LAND_HIT_RANGE = 7.5d; // 落地爆炸范围
    /**
     * The cast winds up at elapsed 60 once the launch has happened, and the launch always fires at
     * elapsed 20. A kick still airborne at 60 therefore never explodes, because its markers are
     * cleared.
     */
    private static final int FINAL_ANIM_TICKS = 60; // 终极降临动画时长 3s = 60t
    private static final int FINAL_SAFE_LIMIT = 200; // 兜底：最多 10s 强制脱离

    /**
     * Maps the caster's UUID to the absolute tickCount at which the Advent Darkwing is due; a new
     * cast overwrites the entry.
     */
    private static final Map<UUID, Integer> PENDING_ADVENT = new ConcurrentHashMap<>(); // value = spawn tick

    // 终极降临 per-player 状态
    private static final Map<UUID, Integer> FINAL_ACTIVE = new ConcurrentHashMap<>(); // start tick
    /**
     * Once-only markers for the launch, the dash start and the landing explosion of the current
     * cast; FINAL_ACTIVE holds the cast's start tick, and its presence blocks a second cast.
     */
    private static final Set<UUID> FINAL_JUMPED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FINAL_DASHED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FINAL_EXPLODED = ConcurrentHashMap.newKeySet(); // 已触发落地爆炸

    // 落地命中后的延迟追加伤害：玩家 -> (目标 UUID -> 剩余 tick)
    private static final Map<UUID, Map<UUID, Integer>> PENDING_KRC_HITS = new ConcurrentHashMap<>();
    /**
     * A queued target is struck 11 ticks after the landing. processPendingKrcHits runs before the
     * landing code in each tick, so the countdown only starts on the next tick: 10, 9, … 1. The
     * hit fires on the eleventh tick, when the value would reach 0.
     */
    private static final int KRC_HIT_DELAY = 11; // 追加伤害延迟 tick
    /**
     * Sound events are built from these ids at play time rather than looked up in a registry.
     */
    private static final ResourceLocation ADVENT_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");
    private static final ResourceLocation FINAL_VENT_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_vent");

    private KnightSkillService() {}

    /**
     * Returns false only when the player is not in knight form. On success, any of this caster's
     * live Advent Darkwings are removed first, so a recast replaces the earlier one. The caster is
     * then slowed for 50 ticks while the spawn waits 20 ticks.
     */
    public static boolean tryAdvent(ServerPlayer player) {
        if (!isKnightForm(player)) return false;
        UUID uuid = player.getUUID();
        if (!consumeEnergy(player, ADVENT_ENERGY_COST, ADVENT_COOLDOWN_TICKS)) {
            return true; // 已被前置检查拒绝（冷却中或能量不足）
        }
        clearAdventDarkwings(player);
        playSound(player, ADVENT_SOUND);
        sendPlayerAnimation(player, "knight_vent");
        // 前摇期间定身
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 245, false, false));
        // Stores an absolute tick; onPlayerTick spawns once tickCount is at or past it, so a
        // missed tick still spawns on the next one.
        PENDING_ADVENT.put(uuid, player.tickCount + ADVENT_SPAWN_DELAY);
        GenericHenshinMod.LOGGER.info("KnightSkill: {} 契约降临触发（-100 能量，冷却 200t），{}t 后翼冲撞面朝目标",
                player.getName().getString(), ADVENT_SPAWN_DELAY);
        return true;
    }

    public static boolean tryFinalVent(ServerPlayer player) {
        if (!isKnightForm(player)) return false;
        UUID uuid = player.getUUID();
        // Checked before consumeEnergy, so a recast during an active Final Vent costs no energy,
        // sets no cooldown and returns false.
        if (FINAL_ACTIVE.containsKey(uuid)) return false; // 已激活，忽略
        if (!consumeEnergy(player, FINAL_VENT_ENERGY_COST, FINAL_VENT_COOLDOWN_TICKS)) {
            return true; // 已被前置检查拒绝（冷却中或能量不足）
        }
        playSound(player, FINAL_VENT_SOUND);
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20, 245, false, false));
        // 蓄力期间定身
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 245, false, false));
        sendPlayerAnimation(player, "knight_final_vent");
        // The start tick is the caster's own tickCount; every Final Vent stage is timed as
        // tickCount minus this value.
        FINAL_ACTIVE.put(uuid, player.tickCount);
        GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临触发（-150 能量，冷却 190t），{}t 跳起，{}t 骑士踢冲刺",
                player.getName().getString(), FINAL_JUMP_TICK, FINAL_DASH_TICK);
        return true;
    }

    /**
     * Clears every per-player table, including pending follow-up hits; used on timeout, death and
     * logout, and at the end of the cast (which then puts the pending follow-up hits back).
     */
    public static void clear(UUID uuid) {
        PENDING_ADVENT.remove(uuid);
        FINAL_ACTIVE.remove(uuid);
        FINAL_JUMPED.remove(uuid);
        FINAL_DASHED.remove(uuid);
        FINAL_EXPLODED.remove(uuid);
        PENDING_KRC_HITS.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are handled; client-side ticks of the same event return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        if (!(player.level() instanceof ServerLevel level)) return;

        // 契约降临：前摇结束后召唤 Darkwing
        Integer adventAt = PENDING_ADVENT.get(uuid);
        if (adventAt != null && player.tickCount >= adventAt) {
            PENDING_ADVENT.remove(uuid);
            spawnDarkwing(level, player, DarkwingEntity.MODE_ADVENT);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0d, player.getZ(), 30, 0.5, 0.6, 0.5, 0.05);
            GenericHenshinMod.LOGGER.info("KnightSkill: {} 契约降临 Darkwing 已召唤（冲向面朝方向敌人，20t 期满消失）",
                    player.getName().getString());
        }

        // Runs before the Final Vent check, so follow-up hits keep counting down after the cast's
        // state has been cleared.
        processPendingKrcHits(player);

        Integer startTick = FINAL_ACTIVE.get(uuid);
        if (startTick == null) return;
        int elapsed = player.tickCount - startTick;

        // 兜底超时：无论动画播没播完，最多 200t 后强制脱离
        if (elapsed >= FINAL_SAFE_LIMIT) {
            // This path also drops pending follow-up hits, unlike the normal wind-up below, which
            // keeps them.
            clear(uuid);
            return;
        }

        // 跳起并召唤伴飞 Darkwing
        if (elapsed >= FINAL_JUMP_TICK && !FINAL_JUMPED.contains(uuid)) {
            // Stages test >= together with a marker rather than ==, so each one still fires only
            // once per cast if it is first seen on a later tick.
            FINAL_JUMPED.add(uuid);
            spawnDarkwing(level, player, DarkwingEntity.MODE_FINAL);
            // Replaces all motion with a straight upward 1.75. Setting hurtMarked makes the server
            // send the new velocity to the client, which otherwise keeps its own copy of player
            // movement.
            player.setDeltaMovement(0, FINAL_JUMP_VELOCITY_Y, 0);
            player.hurtMarked = true;
            GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临跳起（垂直 {}，参考龙骑）+ 翼召唤（knight_final_vent 3s 完整播完，原版）",
                    player.getName().getString(), FINAL_JUMP_VELOCITY_Y);
        }

        // 冲刺开始：爆炸演出
        if (elapsed >= FINAL_DASH_TICK && !FINAL_DASHED.contains(uuid)) {
            FINAL_DASHED.add(uuid);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    player.getX(), player.getY(), player.getZ(), 5, 0.1, 0.1, 0.1, 0.1);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    player.getX(), player.getY(), player.getZ(), 75, 0.2, 0.2, 0.2, 0.1);
            GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临爆炸演出，骑士踢冲刺开始（下压 {}）",
                    player.getName().getString(), FINAL_DASH_DOWN);
        }

        // 空中冲刺：每 tick 沿视线水平方向前冲并下压
        if (FINAL_DASHED.contains(uuid) && !player.onGround()) {
            // Steering runs on every airborne tick after the dash starts, overwriting the velocity
            // each time. Slowness at amplifier 4 is reapplied for 20 ticks on each of these ticks.
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(look.x * FINAL_DASH_SPEED, FINAL_DASH_DOWN, look.z * FINAL_DASH_SPEED);
            player.hurtMarked = true;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 4, false, false));
            // 每 2 tick 播一次冲刺粒子
            if (player.tickCount % 2 == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        player.getX(), player.getY(), player.getZ(), 8, 0.4, 0.4, 0.4, 0.05);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        player.getX(), player.getY() + 0.5, player.getZ(), 6, 0.3, 0.3, 0.3, 0.05);
            }
        }

        // 落地爆炸：对范围内存活的非创造模式目标造成骑士踢伤害
        if (FINAL_DASHED.contains(uuid) && player.onGround() && !FINAL_EXPLODED.contains(uuid)) {
            // Triggers on the first grounded tick after the dash starts. That includes the dash
            // tick itself if the caster is already on the ground. The marker keeps later grounded
            // ticks from repeating the explosion.
            FINAL_EXPLODED.add(uuid);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    player.getX(), player.getY(), player.getZ(), 15, 0.5, 0.5, 0.5, 0.1);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    player.getX(), player.getY(), player.getZ(), 60, 1.2, 0.4, 1.2, 0.1);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, net.minecraft.sounds.SoundSource.NEUTRAL, 1.5f, 0.8f);
            // The search region is the caster's bounding box grown 7.5 blocks on every side, which
            // is a box rather than a sphere; the caster, dead entities and creative players are
            // excluded.
            List<LivingEntity> inRange = level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(LAND_HIT_RANGE),
                    t -> t != player && t.isAlive() && !(t instanceof Player p && p.isCreative()));
            // Read once, as the first hit below resets it: every target gets the same fall bonus.
            float fall = player.fallDistance;
            for (LivingEntity target : inRange) {
                // 基础伤害 + 下落距离 + 力量加成
                float base = FINAL_VENT_DAMAGE + fall;
                // Strength adds 3 per level: amplifier 1 gives amp 2 and +6, so with a fall of 10
                // the base is 5 + 10 + 6 = 21.
                if (player.hasEffect(MobEffects.DAMAGE_BOOST)) {
                    int amp = player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1;
                    base += 3 * amp;
                }
                // 按玩家体型缩放
                AttributeInstance scaleInst = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE);
                // SCALE multiplies the base only when positive: at 1.0 the 21 stays 21, and at 0.5
                // it becomes 10.5.
                if (scaleInst != null && scaleInst.getValue() > 0) base *= (float) scaleInst.getValue();
                player.resetFallDistance();
                // 冲量击退
                target.push(player.getLookAngle().scale(1.5));
                player.hurtMarked = true;
                // The damage source is looked up in the damage type registry for each target; both
                // lookupOrThrow and getOrThrow throw if the rider kick type is not registered.
                net.minecraft.world.damagesource.DamageSource ds = new net.minecraft.world.damagesource.DamageSource(
                        player.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                                .getOrThrow(com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes.RIDER_KICK),
                        player, player);
                // 随机 1~2 倍基础伤害
                float kickDmg = base * (1.0f + player.getRandom().nextFloat());
                // hurt returns false when the damage is refused, for example by an invulnerable
                // target; then neither the effect nor the follow-up is queued. Hitting an already
                // queued target again resets its delay to 11, because put overwrites the entry.
                if (target.hurt(ds, kickDmg)) {
                    // 低于三分之一血量的目标附加 EXPLODE
                    if (target.getHealth() < target.getMaxHealth() / 3f) {
                        // Health is read after the kick, so the check compares remaining health. A
                        // target with 30 max health left at 9 gets EXPLODE for 40 ticks at
                        // amplifier 3; one left at 10 does not.
                        target.addEffect(new MobEffectInstance(
                                com.kelco.kamenridercraft.effects.EffectCore.EXPLODE, 40, 3, false, true));
                    }
                    // 延迟追加一次魔法伤害
                    PENDING_KRC_HITS.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
                            .put(target.getUUID(), KRC_HIT_DELAY);
                    GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临落地爆炸 {} -> KRC 骑士踢伤害 {}(随机1~2倍){}",
                            player.getName().getString(), target.getName().getString(), kickDmg,
                            target.getHealth() < target.getMaxHealth() / 3f ? " + 低血 EXPLODE" : "");
                }
            }
            GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临落地爆炸收尾（原版：爆炸+7.5格伤害）",
                    player.getName().getString());
        }

        // 动画周期结束：已跳起或已冲刺过才停止动画并清理状态
        boolean hadFinal = FINAL_DASHED.contains(uuid) || FINAL_JUMPED.contains(uuid);
        // Elapsed 60 matches the length of the knight_final_vent animation, which is stopped for
        // all clients in the dimension before the state is cleared.
        if (elapsed >= FINAL_ANIM_TICKS && hadFinal) {
            stopPlayerAnimation(player);
            // The follow-up hits queued at the landing are kept, so they still land after the cast.
            Map<UUID, Integer> pending = PENDING_KRC_HITS.get(uuid);
            clear(uuid);
            if (pending != null) PENDING_KRC_HITS.put(uuid, pending);
            GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临动画播完（3s），恢复正常",
                    player.getName().getString());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // LivingDeathEvent fires for every living entity, and only server players have entries
        // here; the caster's pending follow-up hits are dropped with the rest.
        if (event.getEntity() instanceof ServerPlayer player) clear(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The tables are static, so without this a logged-out player's entries would stay in them.
        if (event.getEntity() instanceof ServerPlayer player) clear(player.getUUID());
    }

    private static boolean isKnightForm(ServerPlayer player) {
        try {
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
            // The belt is read from the FEET slot. A rider name containing knight, in any case,
            // qualifies directly. A name containing decade qualifies only when its current form id
            // contains knight.
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String rider = KrcCompat.getRiderName(belt.getItem());
            if (rider == null) return false;
            String lower = rider.toLowerCase();
            if (lower.contains("knight")) return true;
            // Decade 需根据当前形态判断
            if (!lower.contains("decade")) return false;
            String form = currentFormId(player, belt);
            return form != null && form.toLowerCase().contains("knight");
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.debug("KnightSkill: form check failed: {}", e.toString());
            return false;
        }
    }

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        try {
            java.util.List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
            // The first pass scans form slots 0 to 5 for an id that is not one of the belt's base
            // forms; an exception here falls through to the second pass.
            for (int i = 0; i < 6; i++) {
                String fid = KrcCompat.getFormItemId(belt, i);
                if (fid != null && !fid.isEmpty() && !base.contains(fid)) return fid;
            }
        } catch (Throwable ignored) {}
        try {
            // Fallback order: the last form saved in HenshinConfig for this player and belt
            // serial, then the first base form, then an empty string, which never contains knight.
            String serial = KrcCompat.ensureBeltSerial(belt);
            String form = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (form != null && !form.isEmpty()) return form;
            java.util.List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
            return base.isEmpty() ? "" : base.get(0);
        } catch (Throwable ignored) { return ""; }
    }

    // 倒计时延迟命中；到期时对仍存活的目标追加魔法伤害
    private static void processPendingKrcHits(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Map<UUID, Integer> map = PENDING_KRC_HITS.get(uuid);
        // A map emptied by earlier ticks stays registered, so this early return also covers a
        // finished queue.
        if (map == null || map.isEmpty()) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Iterating a ConcurrentHashMap view allows setValue and remove inside the loop without a
        // ConcurrentModificationException.
        java.util.Iterator<Map.Entry<UUID, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            int delay = entry.getValue() - 1;
            if (delay > 0) {
                entry.setValue(delay);
                continue;
            }
            it.remove();
            // Targets are looked up by UUID in the caster's current level, so one that is no
            // longer found there, or has died, is dropped without a hit.
            net.minecraft.world.entity.Entity ent = level.getEntity(entry.getKey());
            if (ent instanceof LivingEntity target && target.isAlive()) {
                // The follow-up deals a fixed 5 magic damage, whatever the size of the kick.
                target.hurt(player.damageSources().magic(), FINAL_VENT_DAMAGE);
                GenericHenshinMod.LOGGER.info("KnightSkill: {} 终极降临补魔法伤害 {} -> {} 点魔法伤害",
                        player.getName().getString(), target.getName().getString(), FINAL_VENT_DAMAGE);
            }
        }
    }

    private static boolean consumeEnergy(ServerPlayer player, double cost, int cooldownTicks) {
        // 先查冷却，再查能量，通过才扣除并进入冷却；创造模式不扣能量
        if (KrcCompat.getAbilityCooldown(player) > 0) return false;
        if (!player.isCreative() && KrcCompat.getAbilityMeter(player) < cost) {
            player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return false;
        }
        if (!player.isCreative()) {
            var meter = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
            // With a base of 250, a Final Vent leaves 100. If the meter attribute is absent,
            // nothing is deducted, but the cooldown below is still set.
            if (meter != null) meter.setBaseValue(meter.getBaseValue() - cost);
        }
        // Both abilities read and set this same cooldown, so casting either one blocks the other
        // until it expires.
        KrcCompat.setAbilityCooldown(player, cooldownTicks);
        return true;
    }

    // mode：0 = 契约降临，1 = 终极降临
    private static void spawnDarkwing(ServerLevel level, ServerPlayer owner, int mode) {
        // Spawns at the owner's feet with a random yaw in [0, 360) and level pitch; setup runs
        // before addFreshEntity, so the entity enters the world with its owner and mode already
        // set.
        DarkwingEntity darkwing = new DarkwingEntity(GenericHenshinMod.DARKWING.get(), level);
        darkwing.setup(owner.getUUID(), mode);
        darkwing.moveTo(owner.getX(), owner.getY(), owner.getZ(),
                level.getRandom().nextFloat() * 360.0f, 0.0f);
        level.addFreshEntity(darkwing);
    }

    private static void clearAdventDarkwings(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Only this owner's living Advent-mode Darkwings within 64 blocks of the caster's box are
        // discarded; Final Vent Darkwings and any farther away are left alone.
        java.util.List<DarkwingEntity> existing = level.getEntitiesOfClass(DarkwingEntity.class,
                player.getBoundingBox().inflate(64.0),
                d -> d.isAlive() && d.isAdvent() && player.getUUID().equals(d.getOwnerUUID()));
        for (DarkwingEntity d : existing) d.discard();
    }

    private static void playSound(ServerPlayer player, ResourceLocation id) {
        // A null player argument sends the sound to every nearby client, the caster included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private static void sendPlayerAnimation(ServerPlayer player, String animId) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Sent to every player in the caster's dimension, the caster included, and keyed by entity
        // id so each client can find the animated player.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(level,
                new com.example.generichenshin.network.PlayerAnimationPacket(player.getId(), animId));
    }

    /** 通知同维度的玩家停止该玩家当前的动画。 */
    private static void stopPlayerAnimation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(level,
                new com.example.generichenshin.network.StopPlayerAnimationPacket(player.getId()));
    }
}
