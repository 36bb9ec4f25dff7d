/*
 * Runs a server-side charged dash skill. tryTackle checks form, energy and cooldown, charges the
 * cost and schedules a trigger five ticks ahead, and onPlayerTick later turns that schedule into a
 * twelve-tick dash. On each dash tick, doTackleDamage damages each newly touched living entity
 * once, then drags every hit target in front of the player. It also queues extra damage, which
 * settlePending applies twenty game ticks after the target's first queue entry, keeping immediate
 * plus queued damage per target within the 24 cap. All state sits in static concurrent maps keyed
 * by player UUID. The trigger clears the previous dash's hits and totals, and clear or logout
 * drops everything.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 剑形态技能「冲击野猪」：能量 100、冷却 5 秒。
 *
 * <p>按键 → 鸣卡音效 + 悬鸣卡动画（blade_card_loading）→ 延迟 {@link #TACKLE_DELAY_TICKS} 刻后
 * 播放 blade_tackle 动画与音效并突进 {@link #TACKLE_DASH_TICKS} 刻。每个目标首次命中造成
 * {@link #TACKLE_DASH_TICK_DAMAGE} 魔法伤害并被推动，血量低于 1/3 时挂 EXPLODE（40 刻）；
 * 命中的目标被拖拽在玩家前方，未满上限的伤害在 {@link #TACKLE_SETTLE_DELAY} 刻后补结算，
 * 单个目标总伤害上限为 {@link #TACKLE_DASH_DAMAGE_CAP}。</p>
 */
public final class BladeTackleService {
    /**
     * Played when the card-loading phase starts; TACKLE_SOUND below plays when the dash itself
     * begins.
     */
    private static final ResourceLocation CARD_LOADING_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_card_loading");
    private static final ResourceLocation TACKLE_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_tackle");

    /** 魔法伤害值。 */
    private static final float TACKLE_MAGIC_DAMAGE = 6.0f;
    /** 冲刺中每个目标单次命中的伤害。 */
    private static final float TACKLE_DASH_TICK_DAMAGE = 4.0f;
    /** 单个目标因冲刺承受的总伤害上限。 */
    private static final float TACKLE_DASH_DAMAGE_CAP = 24.0f;
    /** 拖拽目标的搜索范围及前方最大距离。 */
    private static final double TACKLE_CARRY_RANGE = 8.0;
    /** 被拖拽目标放到玩家前方的偏移。 */
    private static final double TACKLE_CARRY_AHEAD = 0.8;
    /** 突进每刻命中判定半径。 */
    private static final double TACKLE_HIT_RANGE = 1.75;
    /** 命中时的推动强度。 */
    private static final float TACKLE_KNOCKBACK = 1.5f;
    /** 触发后延迟多少刻开始冲刺。 */
    private static final int TACKLE_DELAY_TICKS = 5;
    /** 突进速度（blocks/tick）。 */
    private static final double TACKLE_DASH_SPEED = 1.5;
    /** 突进持续刻数。 */
    private static final int TACKLE_DASH_TICKS = 12;
    /** 延迟结算的等待刻数（约 1 秒）。 */
    private static final int TACKLE_SETTLE_DELAY = 20;

    /**
     * Player UUID to the player.tickCount value at which the dash starts; this uses the player's
     * own tick counter, while PENDING_SETTLE due times use the level's game time, and the two are
     * never compared.
     */
    private static final Map<UUID, Integer> PENDING_TACKLE = new ConcurrentHashMap<>();
    /** 本次冲刺的剩余刻数。 */
    private static final Map<UUID, Integer> DASHING_TICKS = new ConcurrentHashMap<>();
    /** 每个目标在本次冲刺中已受的伤害。 */
    private static final Map<UUID, Map<UUID, Float>> DASH_DAMAGE = new ConcurrentHashMap<>();
    /** 本次冲刺已命中并拖拽的目标。 */
    private static final Map<UUID, Set<UUID>> STUCK_TARGETS = new ConcurrentHashMap<>();
    /** 延迟结算：目标 -> 待补伤害 + 到期的游戏刻。 */
    private static final Map<UUID, Map<UUID, PendingSettle>> PENDING_SETTLE = new ConcurrentHashMap<>();
    /** 本次冲刺已进行的刻数。 */
    private static final Map<UUID, Integer> DASH_ELAPSED = new ConcurrentHashMap<>();

    /** 延迟结算条目：累计待补伤害 + 到期的绝对刻。 */
    private static final class PendingSettle {
        /**
         * Damage still owed; doTackleDamage raises it on each dash tick until dealt plus this
         * amount reaches the cap.
         */
        float amount;
        /**
         * Level game time at which settlePending applies the amount; set once when the entry is
         * created and not moved by later additions.
         */
        int dueTick;

        PendingSettle(float amount, int dueTick) {
            this.amount = amount;
            this.dueTick = dueTick;
        }
    }

    /** 反射获取 Entity.invulnerableTime 字段，失败则为 null，退化为原版行为。 */
    private static final java.lang.reflect.Field INVULNERABLE_TIME = resolveInvulnerableTime();

    /**
     * Looks the field up by its declared name at runtime. Any failure, such as a missing field or
     * a refused setAccessible, is logged and yields null. After that, hurtBypassingIFrames just
     * calls hurt, and normal invulnerability frames can absorb repeated hits.
     */
    private static java.lang.reflect.Field resolveInvulnerableTime() {
        try {
            java.lang.reflect.Field f = Entity.class.getDeclaredField("invulnerableTime");
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("BladeTackle: 受击无敌帧字段不可用，延迟结算将退化为原版行为: {}", t.toString());
            return null;
        }
    }

    private BladeTackleService() {}

    /**
     * Returns false only when the player is not in the matching form, so the caller can pass the
     * key on. Every other path returns true and consumes the input, including the cooldown and
     * low-energy rejections, which charge nothing. Creative players skip the energy check and
     * deduction but still get the cooldown.
     */
    public static boolean tryTackle(ServerPlayer player) {
        if (!isBladeForm(player)) return false;
        UUID id = player.getUUID();

        // 冷却中，吞掉输入避免落入本体
        if (com.example.generichenshin.compat.KrcCompat.getAbilityCooldown(player) > 0) return true;

        // 能量阈值
        if (!player.isCreative() && com.example.generichenshin.compat.KrcCompat.getAbilityMeter(player) < getPunchEnergyCost()) {
            // The true flag shows the message in the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
            return true;
        }

        // 扣除能量
        if (!player.isCreative()) {
            AttributeInstance attr = player.getAttribute(com.example.generichenshin.compat.KrcCompat.getAbilityMeterAttribute());
            if (attr != null) {
                // Energy comes off the attribute's base value; if the attribute lookup returns
                // null, nothing is charged but the tackle still proceeds.
                attr.setBaseValue(attr.getBaseValue() - getPunchEnergyCost());
            }
        }

        com.example.generichenshin.compat.KrcCompat.setAbilityCooldown(player, getPunchCooldownTicks());

        // 悬鸣卡动画 + 鸣卡音
        sendPlayerAnimation(player, "blade_card_loading");
        playSound(player, CARD_LOADING_SOUND);

        // 记录延迟触发
        PENDING_TACKLE.put(id, player.tickCount + TACKLE_DELAY_TICKS);
        GenericHenshinMod.LOGGER.info("BladeTackle: {} 冲击野猪触发（-{} 能量，冷却 {}t），{}t 后攻击",
                player.getName().getString(), getPunchEnergyCost(), getPunchCooldownTicks(), TACKLE_DELAY_TICKS);
        return true;
    }

    /**
     * Rider names are matched case-insensitively by substring: a name containing blade but not
     * blades passes directly, so blade passes and blades fails. A name containing decade falls
     * through to the current form id, which gets the same test. Any exception from the compat
     * layer counts as not in form.
     */
    private static boolean isBladeForm(ServerPlayer player) {
        try {
            if (!com.example.generichenshin.compat.KrcCompat.ensureInit()) return false;
            if (!com.example.generichenshin.compat.KrcCompat.isTransformed(player)) return false;
            ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
            if (beltStack.isEmpty() || !com.example.generichenshin.compat.KrcCompat.isBelt(beltStack.getItem())) return false;
            String riderName = com.example.generichenshin.compat.KrcCompat.getRiderName(beltStack.getItem());
            if (riderName == null) return false;
            String name = riderName.toLowerCase();
            if (name.contains("blade") && !name.contains("blades")) return true;
            if (name.contains("decade")) {
                String formId = currentFormId(player, beltStack);
                return formId != null && formId.toLowerCase().contains("blade") && !formId.toLowerCase().contains("blades");
            }
            return false;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("BladeTackle: form check failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Prefers the first of six form slots holding a non-empty id that is not one of the belt's
     * base forms. If none is found or the scan throws, it falls back to the form stored in config
     * for this player and belt serial, then to the first base form id, and finally to an empty
     * string.
     */
    private static String currentFormId(ServerPlayer player, ItemStack beltStack) {
        try {
            java.util.List<String> bases = com.example.generichenshin.compat.KrcCompat.getBeltBaseFormIds(beltStack.getItem());
            for (int i = 0; i < 6; i++) {
                String form = com.example.generichenshin.compat.KrcCompat.getFormItemId(beltStack, i);
                if (form != null && !form.isEmpty() && !bases.contains(form)) {
                    return form;
                }
            }
        } catch (Throwable ignored) {}
        try {
            String serial = com.example.generichenshin.compat.KrcCompat.ensureBeltSerial(beltStack);
            String last = serial == null ? null : com.example.generichenshin.config.HenshinConfig.lastForm(player.getUUID(), serial);
            if (last != null && !last.isEmpty()) return last;
            java.util.List<String> bases = com.example.generichenshin.compat.KrcCompat.getBeltBaseFormIds(beltStack.getItem());
            return bases.isEmpty() ? "" : bases.get(0);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static double getPunchEnergyCost() {
        return 100.0;
    }

    private static int getPunchCooldownTicks() {
        return 5 * 20;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players carry state; client-side ticks of the same event stop here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();

        // 冲刺中：强制冲刺速度 + 每刻命中判定和拖拽
        Integer dashLeft = DASHING_TICKS.get(id);
        // While a dash runs, the trigger branch below is skipped entirely.
        if (dashLeft != null && dashLeft > 0) {
            // 沿视线方向冲刺，竖直分量减弱为 0.3 倍。
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(new Vec3(
                    look.x * TACKLE_DASH_SPEED,
                    look.y * 0.3,
                    look.z * TACKLE_DASH_SPEED));
            // hurtMarked makes the server send the forced velocity to the client, so the dash
            // actually moves the player.
            player.hurtMarked = true;
            DASH_ELAPSED.merge(id, 1, Integer::sum);

            // Hits are resolved before settling, so a target first hit this tick already has its
            // queue entry; that entry is due twenty game ticks out and cannot settle this tick.
            doTackleDamage(player);
            settlePending(player);

            DASHING_TICKS.put(id, dashLeft - 1);
            // The trigger stores 12, so this branch runs on twelve consecutive ticks with dashLeft
            // going from 12 down to 1, and the summary is logged on the tick where it was 1.
            if (dashLeft - 1 <= 0) {
                DASHING_TICKS.remove(id);
                logDashSummary(player);
                DASH_ELAPSED.remove(id);
            }
            return;
        }

        // 非冲刺期：继续结算到期的延迟伤害
        settlePending(player);

        // 挂起计时器 → 触发
        Integer triggerTick = PENDING_TACKLE.get(id);
        if (triggerTick != null && player.tickCount >= triggerTick) {
            PENDING_TACKLE.remove(id);
            // Clearing the hit set and totals makes the new dash treat every target as fresh;
            // PENDING_SETTLE is kept, so damage owed from the last dash still settles.
            STUCK_TARGETS.remove(id);
            DASH_DAMAGE.remove(id);
            DASH_ELAPSED.put(id, 0);
            // 发 blade_tackle 动画
            sendPlayerAnimation(player, "blade_tackle");
            playSound(player, TACKLE_SOUND);
            // The dash branch starts on the next tick, because this tick has already passed it.
            DASHING_TICKS.put(id, TACKLE_DASH_TICKS);
            GenericHenshinMod.LOGGER.info("BladeTackle: {} 冲击野猪攻击开始冲刺（{}t）",
                    player.getName().getString(), TACKLE_DASH_TICKS);
        }
    }

    /** 冲刺结束后输出本次冲刺的有效命中数与累计伤害（日志，便于验证上限）。 */
    private static void logDashSummary(ServerPlayer player) {
        // Counts only targets with a recorded actual hit, sums their dealt damage and any
        // still-queued amounts, and reports whether the combined figure reached 24; any failure is
        // swallowed so logging cannot interrupt the tick.
        try {
            UUID id = player.getUUID();
            Map<UUID, Float> dmg = DASH_DAMAGE.get(id);
            Set<UUID> stuck = STUCK_TARGETS.get(id);
            Map<UUID, PendingSettle> pending = PENDING_SETTLE.get(id);
            int hitCount = dmg == null ? 0 : dmg.size();
            float total = 0f;
            if (dmg != null) for (float d : dmg.values()) total += d;
            float pendingTotal = 0f;
            if (pending != null) for (PendingSettle s : pending.values()) pendingTotal += s.amount;
            GenericHenshinMod.LOGGER.info(
                    "BladeTackle: {} 冲刺结算 命中={}个 即时={} 延迟待结={} 合计={} 触顶={}",
                    player.getName().getString(), hitCount, total, pendingTotal,
                    total + pendingTotal, (total + pendingTotal) >= TACKLE_DASH_DAMAGE_CAP);
        } catch (Throwable t) {
            // 日志失败不影响主流程
        }
    }

    /**
     * 结算到期的延迟伤害：穿透无敌帧按实际扣血计入统计；目标死亡/消失则直接丢弃。
     */
    private static void settlePending(ServerPlayer player) {
        // The labeled block lets each guard leave early with break.
        PENDING_SETTLE_LOOP:
        {
            Map<UUID, PendingSettle> pending = PENDING_SETTLE.get(player.getUUID());
            if (pending == null || pending.isEmpty()) break PENDING_SETTLE_LOOP;
            Level level = player.level();
            if (!(level instanceof ServerLevel serverLevel)) break PENDING_SETTLE_LOOP;
            // Game time is truncated to int exactly as in doTackleDamage, so due times compare on
            // the same scale.
            int now = (int) serverLevel.getGameTime();
            // Settled damage is added to the same per-target totals that doTackleDamage and the
            // summary read, so it counts against the cap.
            Map<UUID, Float> totalDmg = DASH_DAMAGE.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
            java.util.List<UUID> toRemove = new java.util.ArrayList<>();
            for (Map.Entry<UUID, PendingSettle> e : pending.entrySet()) {
                PendingSettle s = e.getValue();
                if (now < s.dueTick) continue; // 未到期，暂不结算
                // Every due entry is removed, including those skipped below for a dead, unloaded
                // or zero-amount target, so that owed damage is dropped rather than retried;
                // removal waits until after the loop.
                toRemove.add(e.getKey());
                Entity ent = serverLevel.getEntity(e.getKey());
                if (!(ent instanceof LivingEntity living) || !living.isAlive()) continue;
                if (s.amount <= 0) continue;
                // 穿透无敌帧结算累计的延迟伤害
                float actual = hurtBypassingIFrames(player, living, s.amount);
                totalDmg.merge(e.getKey(), actual, Float::sum);
                GenericHenshinMod.LOGGER.info("BladeTackle: {} 无敌帧结束，延迟结算 {} -> 实际 {} 点",
                        player.getName().getString(), living.getName().getString(), actual);
            }
            for (UUID id : toRemove) pending.remove(id);
        }
    }

    /**
     * 清零 invulnerableTime 后以魔法伤害结算，返回实际扣血量。
     */
    private static float hurtBypassingIFrames(ServerPlayer player, LivingEntity target, float dmg) {
        // Returns the health actually lost, not the requested amount. For example, a target at 3
        // health hurt for 4 yields 3, and a cancelled hit yields 0. Zeroing invulnerableTime first
        // lets hits on consecutive ticks land.
        float healthBefore = target.getHealth();
        if (INVULNERABLE_TIME != null) {
            try { INVULNERABLE_TIME.setInt(target, 0); } catch (Throwable ignored) {}
        }
        target.hurt(player.damageSources().magic(), dmg);
        return Math.max(0f, healthBefore - target.getHealth());
    }

    /**
     * 冲刺每刻：命中判定、伤害、延迟结算登记与拖拽。每个目标首次命中造成
     * TACKLE_DASH_TICK_DAMAGE（总计不超过 TACKLE_DASH_DAMAGE_CAP）并被推动，
     * 血量低于 1/3 时挂 EXPLODE。命中的目标加入持续拖拽集合。
     */
    private static void doTackleDamage(ServerPlayer player) {
        Level level = player.level();
        if (!(level instanceof ServerLevel serverLevel)) return;

        UUID id = player.getUUID();
        Vec3 dir = player.getLookAngle();
        Map<UUID, Float> totalDmg = DASH_DAMAGE.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        Set<UUID> stuck = STUCK_TARGETS.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());

        // The hit box is a cube of side 3.5, centered half a block ahead along the horizontal look
        // direction; its vertical center stays at the player's feet.
        Vec3 center = player.position().add(dir.x * 0.5, 0, dir.z * 0.5);
        AABB hitBox = new AABB(center, center).inflate(TACKLE_HIT_RANGE);

        boolean hit = false;
        List<LivingEntity> targets = serverLevel.getEntitiesOfClass(
                LivingEntity.class,
                hitBox,
                e -> e != player && e.isAlive()
        );
        for (LivingEntity target : targets) {
            UUID tid = target.getUUID();
            // 只对首次命中的目标直接造成伤害，之后仅拖拽。
            if (!stuck.add(tid)) continue;

            float dealt = totalDmg.getOrDefault(tid, 0f);
            // dealt can exceed 0 here only if settlePending already added damage for this target
            // to the current totals.
            if (dealt >= TACKLE_DASH_DAMAGE_CAP) continue; // 已满 24，本刻不再造伤害

            // 未满：最多补到上限
            float need = Math.min(TACKLE_DASH_TICK_DAMAGE, TACKLE_DASH_DAMAGE_CAP - dealt);

            // 沿冲刺方向推动目标
            target.push(dir.scale(TACKLE_KNOCKBACK));
            player.hurtMarked = true;

            // 绕过无敌帧即时结算
            float dealtActual = hurtBypassingIFrames(player, target, need);
            if (dealtActual <= 0) continue; // 未造成伤害，不计入统计

            totalDmg.merge(tid, dealtActual, Float::sum);
            hit = true;

            // 血量低于 1/3：挂 EXPLODE（40 刻，等级参数 3）
            if (target.getHealth() < target.getMaxHealth() / 3.0f) {
                target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
            }
        }

        // 延迟结算：为已命中的目标登记待补伤害（不超过上限），TACKLE_SETTLE_DELAY 刻后结算
        Map<UUID, PendingSettle> pending = PENDING_SETTLE.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        int now = (int) serverLevel.getGameTime();
        for (UUID tid : stuck) {
            Entity e = serverLevel.getEntity(tid);
            if (e instanceof LivingEntity living && living.isAlive()) {
                float dealt = totalDmg.getOrDefault(tid, 0f);
                float already = 0f;
                PendingSettle s = pending.get(tid);
                if (s != null) already = s.amount;
                // Queued damage tops up toward the cap 4 at a time. After a first hit of 4, the
                // entry grows to 4, 8, and so on, until 4 dealt plus 20 queued reaches 24. After
                // that, need is not positive and nothing more is added.
                float need = Math.min(TACKLE_DASH_TICK_DAMAGE, TACKLE_DASH_DAMAGE_CAP - dealt - already);
                if (need > 0) {
                    if (s == null) {
                        pending.put(tid, new PendingSettle(need, now + TACKLE_SETTLE_DELAY));
                    } else {
                        s.amount += need;
                    }
                }
            }
            // 每刻拖拽已命中目标
            carryStuck(player, serverLevel, tid, dir);
        }
        // 每刻拖拽前方范围内已命中的生物
        carryNearby(serverLevel, player, dir, stuck);

        // 命中特效 + 音效
        if (hit) {
            level.playSound(null, center.x, center.y + 1.0, center.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3f, 1.1f);
            serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                    center.x, center.y + 1.0, center.z,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * 冲刺每刻：把已命中的目标拖到玩家前方；实体已消失则移出集合。
     */
    private static void carryStuck(ServerPlayer player, ServerLevel serverLevel, UUID targetId, Vec3 dir) {
        // A null lookup means the entity is no longer in this level, so it is dropped from the hit
        // set; a dead but present one stays and is just not moved. The cast holds because only
        // LivingEntity results enter the set.
        Entity e = serverLevel.getEntity(targetId);
        if (e == null) {
            STUCK_TARGETS.computeIfPresent(player.getUUID(), (k, v) -> {
                v.remove(targetId);
                return v;
            });
            return;
        }
        if (!e.isAlive()) return;
        carryTarget(player, (LivingEntity) e, dir);
    }

    /**
     * 冲刺每刻：把范围内、位于玩家前方的已命中生物拖到玩家前方。
     * 仅拖拽冲刺中实际命中的那些，范围外不牵连。
     */
    private static void carryNearby(ServerLevel serverLevel, ServerPlayer player, Vec3 dir, Set<UUID> stuck) {
        if (stuck.isEmpty()) return;
        List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(TACKLE_CARRY_RANGE),
                e -> e != player && e.isAlive()
        );
        for (LivingEntity e : nearby) {
            if (!stuck.contains(e.getUUID())) continue; // 只拖拽冲刺命中的
            // rel projects the target's offset onto the horizontal look components; looking along
            // +x with the target 3 blocks ahead gives 3. Targets more than 1 block behind or 8
            // ahead are skipped.
            double rel = (e.getX() - player.getX()) * dir.x + (e.getZ() - player.getZ()) * dir.z;
            if (rel < -1.0 || rel > TACKLE_CARRY_RANGE) continue;
            carryTarget(player, e, dir);
        }
    }

    /** 把生物放到眼前并重置位移（绑定拖拽）。 */
    private static void carryTarget(ServerPlayer player, LivingEntity e, Vec3 dir) {
        // Dismounting, stopping pathfinding and zeroing velocity keep anything from pulling the
        // entity away. It is then placed 0.8 blocks ahead at the player's feet height, turned the
        // same way as the player. hurtMarked sends its zeroed velocity to clients.
        try {
            // 坐实：脱离载具、停止寻路、清除一切速度，立刻 move，冻结住保持在眼前。
            if (e.isPassenger()) e.stopRiding();
            if (e instanceof Mob mob) mob.getNavigation().stop();
            e.setDeltaMovement(Vec3.ZERO);
            e.moveTo(player.getX() + dir.x * TACKLE_CARRY_AHEAD, player.getY(),
                    player.getZ() + dir.z * TACKLE_CARRY_AHEAD, player.getYRot(), player.getXRot());
            e.setYHeadRot(player.getYRot());
            e.setYBodyRot(player.getYRot());
            e.hurtMarked = true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("BladeTackle: carry failed: {}", t.toString());
        }
    }

    /** 清理玩家的冲击野猪状态。 */
    public static void clear(UUID playerId) {
        // Removes the entry from all six per-player maps, discarding any queued damage with them.
        PENDING_TACKLE.remove(playerId);
        DASHING_TICKS.remove(playerId);
        DASH_DAMAGE.remove(playerId);
        STUCK_TARGETS.remove(playerId);
        PENDING_SETTLE.remove(playerId);
        DASH_ELAPSED.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops all state so the static maps hold nothing for players who have left.
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player.getUUID());
        }
    }

    private static void playSound(ServerPlayer player, ResourceLocation loc) {
        // A null player argument sends the sound to every nearby client, including this player;
        // the event is built on the spot from the resource id with variable range.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(loc), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private static void sendPlayerAnimation(ServerPlayer player, String animationName) {
        if (player.level() instanceof ServerLevel sl) {
            // Broadcasts to every player in the dimension, naming the animated player by entity
            // id.
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animationName));
        }
    }
}
