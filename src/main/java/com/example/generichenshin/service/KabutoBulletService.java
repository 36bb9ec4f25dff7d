/*
 * Decides on the server whether a transformed player may use a bullet time stop and runs it. The
 * decision is made from the belt in the feet slot and its current form. tryBulletTime triggers
 * clock_up through KrcCompat, sets the ability meter to a fixed net cost, starts timeclock bullet
 * time and records a per-player protection end tick, and onLivingIncomingDamage cancels damage
 * until that tick. onPlayerTick clears the ability cooldown one tick after a successful trigger,
 * and it starts a separate 200-tick stop when the player's form changes into an axel form. Login
 * resets all three UUID-keyed collections, and logout resets only the protection map.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class KabutoBulletService {
    /**
     * In this class ENERGY_COST and ENERGY_REFUND are read only through their difference,
     * clockUpCost, so each settled clock_up costs 150 - 100 = 50 meter points.
     */
    public static final int ENERGY_COST = 150;
    public static final int ENERGY_REFUND = 100;
    /** 冷却 tick 数（当前未被引用）。 */
    public static final int COOLDOWN_TICKS = 100;
    /** BULLET 时停持续 tick 数。 */
    public static final int BULLET_DURATION_TICKS = 140;
    /** BULLET 虚拟倍率。 */
    public static final float BULLET_VIRTUAL_TICKRATE = 2.0F;
    /** Faiz Axel Form 激活时的时停持续 tick 数。 */
    public static final int FAIZ_AXEL_BULLET_DURATION_TICKS = 200;
    /**
     * Stores the game time at which damage protection ends, and that tick is excluded: an entry of
     * 1140 protects while getGameTime() is 1139 or less. Expired entries stay in the map until the
     * next login, logout or trigger, because isBulletProtectionActive only compares the entry with
     * the clock.
     */
    private static final Map<UUID, Long> BULLET_PROTECT_END = new ConcurrentHashMap<>();
    /** 追踪玩家上一 tick 的变身形态 regName，用于检测"进入 Axel 形态"边沿。 */
    private static final Map<UUID, String> LAST_FAIZ_AXEL_FORM = new ConcurrentHashMap<>();

    /**
     * 延迟清 COOLDOWN：startBulletTime 成功的当 tick 只把 UUID 记到本集合，
     * onPlayerTick 在下个 tick 再真正清 COOLDOWN。
     */
    private static final java.util.Set<UUID> PENDING_COOLDOWN_CLEAR = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Kabuto 系列骑士名字片段（kabuto/gatack/thebee/drake/sasword/dark_kabuto/caucasus/hercus/ketaros）。
     */
    private static final String[] KABUTO_SERIES_RIDERS = {
        "kabuto", "gatack", "thebee", "drake", "sasword",
        "dark_kabuto", "caucasus", "hercus", "ketaros"
    };

    private KabutoBulletService() {}

    /**
     * Runs three separate checks, each in its own try block, so an exception in one check moves on
     * to the next instead of failing the whole call. Every match is a lowercase substring test;
     * for example, an item id containing zect_buckle passes step 2 even though it never mentions
     * kabuto.
     */
    public static boolean isKabutoBelt(ItemStack feet) {
        if (feet == null || feet.isEmpty()) return false;
        // 1) 优先从 RiderBelt item 的 riderName 字段判定
        try {
            String riderName = KrcCompat.getRiderName(feet.getItem());
            if (riderName != null && riderName.toLowerCase().contains("kabuto")) return true;
        } catch (Throwable ignored) {}
        // 2) Fallback：item ID 含 kabuto 或 zect_buckle
        try {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(feet.getItem());
            String regName = rl == null ? "" : String.valueOf(rl);
            if (regName != null && (regName.toLowerCase().contains("kabuto") ||
                    regName.toLowerCase().contains("zect_buckle"))) {
                return true;
            }
        } catch (Throwable ignored) {}
        // 3) Fallback 2：belt 默认形态 ID 含 kabuto
        try {
            Item standardForm = KrcCompat.getFormItem(feet, 1);
            ResourceLocation rl = standardForm == null ? null : BuiltInRegistries.ITEM.getKey(standardForm);
            String formId = rl == null ? "" : String.valueOf(rl);
            if (formId != null && formId.toLowerCase().contains("kabuto")) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A case-insensitive substring test, so any registry id containing "kabuto" matches, including
     * "dark_kabuto" variants.
     */
    public static boolean isKabutoForm(String regName) {
        return regName != null && !regName.isEmpty() && regName.toLowerCase().contains("kabuto");
    }

    /**
     * 判定腰带是否是"Kabuto 系列骑士"：riderName 含 {@link #KABUTO_SERIES_RIDERS} 中任一片段即可。
     */
    public static boolean isKabutoSeriesBelt(ItemStack feet) {
        // Unlike isKabutoBelt, only riderName is consulted here: there is no item-id or form
        // fallback, and any exception counts as not a series belt.
        if (feet == null || feet.isEmpty()) return false;
        try {
            String riderName = KrcCompat.getRiderName(feet.getItem());
            if (riderName == null || riderName.isEmpty()) return false;
            String s = riderName.toLowerCase();
            // Substring matching means "dark_kabuto" is already caught by "kabuto", so the order
            // of the array does not change the result; for example "Gatack" lowercases to "gatack"
            // and matches.
            for (String rn : KABUTO_SERIES_RIDERS) if (s.contains(rn)) return true;
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The checks run in priority order. A series belt wins at once, and a Decade belt is decided
     * only by whether its current form id contains kabuto, so it never reaches the clock_up
     * ability probe. Every other belt falls through to hasClockUpForm.
     */
    public static boolean isBulletAvailable(Player player) {
        if (player == null) return false;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // 1) Kabuto 系列骑士变身时 → 直接可用
        if (isKabutoSeriesBelt(feet)) return true;
        // 2) Decade 腰带：当前形态是 Kabuto 形态才可用
        if (ZioTimeStopService.isDecadeBelt(feet)) {
            String formId = ZioTimeStopService.currentFormId(player, feet);
            return isKabutoForm(formId);
        }
        // 3) 其他腰带：检测当前形态是否真带 CLOCK_UP 技能
        return hasClockUpForm(player, feet);
    }

    /**
     * 当前形态是否真带 CLOCK_UP 技能。
     *
     * 判定路径：
     *   1. 取 ZioTimeStopService.currentFormId
     *   2. 用 formItemById 把 form id 反查成 Item
     *   3. 反射 getSlotOneAbility()
     *   4. 返回 "clock_up".equals(ability.toString().toLowerCase())
     *
     * currentFormId 为空时直接返回 false。反射只做 1 次（静态缓存）。
     */
    private static volatile boolean clockUpReflectionTried = false;
    /**
     * clockUpReflectionOk has meaning only after clockUpReflectionTried is true; together with the
     * class and method fields below it is filled once by ensureClockUpReflection.
     */
    private static volatile boolean clockUpReflectionOk = false;
    private static Class<?> riderFormItemClazz;
    private static java.lang.reflect.Method getSlotOneAbilityMethod;

    public static boolean hasClockUpForm(Player player, ItemStack feet) {
        if (player == null || feet == null || feet.isEmpty()) return false;
        try {
            // The reflection check comes first, so when the form class cannot be loaded, every
            // call returns false without looking up the form.
            if (!ensureClockUpReflection()) return false;
            String formId = ZioTimeStopService.currentFormId(player, feet);
            if (formId == null || formId.isEmpty()) return false;
            Item formItem = formItemById(formId);
            if (formItem == null) return false;
            // If the item found is not a RiderFormChangeItem, Method.invoke throws
            // IllegalArgumentException, which the catch below turns into false.
            Object ability = getSlotOneAbilityMethod.invoke(formItem);
            // The result is lowercased before comparison, so an ability whose toString is CLOCK_UP
            // also matches.
            return ability != null && "clock_up".equals(ability.toString().toLowerCase());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 把 formId string 反查成 Item 实例：走 BuiltInRegistries.ITEM.get(rl) 直接查注册表。
     */
    private static Item formItemById(String formId) {
        try {
            // tryParse returns null for a malformed id instead of throwing, and that null becomes
            // a null Item, which hasClockUpForm treats as no clock_up.
            ResourceLocation rl = ResourceLocation.tryParse(formId);
            return rl == null ? null : BuiltInRegistries.ITEM.get(rl);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean ensureClockUpReflection() {
        if (clockUpReflectionTried) return clockUpReflectionOk;
        // The flag is set before the lookup, so a failure is also cached: later calls return the
        // stored result without retrying and without logging the warning again.
        clockUpReflectionTried = true;
        try {
            riderFormItemClazz = Class.forName(
                    "com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");
            getSlotOneAbilityMethod = riderFormItemClazz.getMethod("getSlotOneAbility");
            clockUpReflectionOk = true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clock_up form detection unavailable: {}", t.toString());
            clockUpReflectionOk = false;
        }
        return clockUpReflectionOk;
    }

    /**
     * clock_up 的净能量消耗。{@link #tryBulletTime} 在 triggerAbility 执行前快照 energy，执行后把 energy
     * 强置为 (snapshot - [ENERGY_COST - ENERGY_REFUND])，并 clamp 到 MAX。
     * This happens only when KRC really started clock_up (USED_ABILITY reads clock_up).
     */
    private static final int clockUpCost = ENERGY_COST - ENERGY_REFUND;
    /** triggerAbility 前的能量快照；结算目标 = 快照 - clockUpCost */
    private static volatile double clockUpMeterBefore = -1.0;

    /**
     * Returns false only when the player is not eligible or an exception escapes. Once the
     * eligibility gates pass it returns true, even when nothing starts (protection already active,
     * cooldown running, clock_up skipped, or timeclock refusing), so a true result means the
     * request was handled, not that time stopped.
     */
    public static boolean tryBulletTime(ServerPlayer player) {
        try {
            if (!isBulletAvailable(player)) return false;
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
            // BULLET 通道依赖 timeclock，未加载时直接拒绝触发
            if (!TimeclockCompat.isLoaded()) return false;

            // 防重叠：若已有时停护盾 active（Faiz Axel Form 或 clock_up），跳过
            if (isBulletProtectionActive(player)) {
                // Returning true here means an axel stop or an earlier clock_up cannot be stacked
                // or refreshed by pressing again.
                return true;  // 已有时停，不重复触发
            }
            // 仍在能力冷却内，不调 triggerAbility
            if (KrcCompat.getAbilityCooldown(player) > 0) return true;  // 已在 cooldown 内，跳过（不扣能量）

            // step 1：记下触发前的能量值，再触发 clock_up
            clockUpMeterBefore = KrcCompat.getAbilityMeter(player);
            // The snapshot must be read before triggerAbility, because the settlement below
            // replaces whatever the trigger deducted with a value computed from this earlier
            // reading.
            KrcCompat.triggerAbility(player, "clock_up");

            // step 2：用 "触发前能量 - clockUpCost" 回填 energy（不低于 0，不高于 MAX）
            try {
                double before = clockUpMeterBefore;
                // A negative snapshot, or a clock_up that KRC silently skipped (USED_ABILITY is not
                // clock_up, so it spent nothing), skips the settlement entirely, so the meter is left
                // exactly as KRC set it.
                if (before >= 0 && "clock_up".equalsIgnoreCase(getUsedAbility(player))) {
                    net.minecraft.world.entity.ai.attributes.AttributeInstance ai =
                            player.getAttribute(KrcCompat.getAbilityMeterAttribute());
                    if (ai != null) {
                        double maxM = KrcCompat.getMaxAbilityMeter(player);
                        // Example: a meter of 400 before the trigger becomes 350 no matter what
                        // the trigger itself took; a meter of 30 becomes 0. A result above the
                        // maximum is lowered to it, but only when the reported maximum is
                        // positive.
                        double targetRaw = Math.max(0, before - clockUpCost);
                        if (maxM > 0 && targetRaw > maxM) targetRaw = maxM; // 保险：clamp 到 MAX
                        ai.setBaseValue(targetRaw);
                        GenericHenshinMod.LOGGER.info("GH-Bullet: clock_up cost settled for {} ({} -> {}, configured net cost {})",
                                player.getName().getString(), before, targetRaw, clockUpCost);
                    }
                }
            } catch (Throwable ignored) {}

            // triggerAbility 可能静默 skip：读 USED_ABILITY 确认 = clock_up，否则不启动 BULLET
            String usedAbility = getUsedAbility(player);
            // When clock_up did not fire, the method still returns true but sets no protection and
            // queues no cooldown clear.
            if (!"clock_up".equalsIgnoreCase(usedAbility)) {
                GenericHenshinMod.LOGGER.info("GH-Bullet: KRC clock_up not triggered for {} (USED_ABILITY='{}'), skip BULLET",
                        player.getName().getString(), usedAbility);
                return true;
            }

            // 启动 timeclock BULLET；返回 false 时不设定护盾
            if (TimeclockCompat.startBulletTime(player.level(), player, BULLET_DURATION_TICKS,
                    BULLET_VIRTUAL_TICKRATE)) {
                // Example: at game time 1000 protection lasts until 1140, matching the 140-tick
                // bullet duration passed to timeclock just above.
                long protectEnd = player.level().getGameTime() + BULLET_DURATION_TICKS;
                BULLET_PROTECT_END.put(player.getUUID(), protectEnd);
                // 延到下 tick 清 COOLDOWN
                PENDING_COOLDOWN_CLEAR.add(player.getUUID());
                GenericHenshinMod.LOGGER.info("GH-Bullet: triggered for {} (KRC clock_up + timeclock BULLET, duration={}t, pending cooldown clear next tick)",
                        player.getName().getString(), BULLET_DURATION_TICKS);
            }
            // Also reached when startBulletTime returns false; in that case no protection is
            // recorded and the cooldown is left in place.
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: tryBulletTime error: {}", t.toString());
            return false;
        }
    }

    /** 直接设置能力能量值（setBaseValue，不低于 0）。 */
    private static void setAbilityMeter(LivingEntity p, double v) {
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance ai =
                    p.getAttribute(KrcCompat.getAbilityMeterAttribute());
            // Negative values become 0; unlike the settlement in tryBulletTime, there is no upper
            // bound here.
            if (ai != null) ai.setBaseValue(Math.max(0, v));
        } catch (Throwable ignored) {}
    }

    /** reflect 读 USED_ABILITY attachment（= 最后触发的 ability 名，如 "clock_up"）；失败时返回 ""。 */
    private static String getUsedAbility(LivingEntity p) {
        if (p == null) return "";
        // The attachment type is looked up through reflection on every call, not cached: the
        // static USED_ABILITY holder, then its get(), then Entity.getData. Returning "" on any
        // failure makes callers treat the failure as "clock_up did not fire".
        try {
            Class<?> attachType = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Object usedType = attachType.getField("USED_ABILITY").get(null);
            Object att = usedType.getClass().getMethod("get").invoke(usedType);
            Object slot = Entity.class
                .getMethod("getData", Class.forName("net.neoforged.neoforge.attachment.AttachmentType"))
                .invoke(p, att);
            return slot == null ? "" : slot.toString();
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: getUsedAbility reflection failed: {}", t.toString());
            return "";
        }
    }

    /** reflect 清 KRC 的 ABILITY_COOLDOWN 和 USED_ABILITY attachment——让骑士能立即使用其他能力。 */
    private static void clearAbilityCooldown(LivingEntity p) {
        if (p == null) return;
        try {
            Class<?> attachType = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            // 清 COOLDOWN
            Object cooldownType = attachType.getField("ABILITY_COOLDOWN").get(null);
            Object cooldownAtt = cooldownType.getClass().getMethod("get").invoke(cooldownType);
            Method setData = Entity.class
                .getMethod("setData", Class.forName("net.neoforged.neoforge.attachment.AttachmentType"), Object.class);
            // The cooldown is reset before USED_ABILITY in one try block, so if the cooldown step
            // throws, USED_ABILITY is left as it was.
            setData.invoke(p, cooldownAtt, 0);
            // 清 USED_ABILITY
            Object usedType = attachType.getField("USED_ABILITY").get(null);
            Object usedAtt = usedType.getClass().getMethod("get").invoke(usedType);
            // After this, getUsedAbility returns "" until another ability is triggered.
            setData.invoke(p, usedAtt, "");
            GenericHenshinMod.LOGGER.info("GH-Bullet: cleared COOLDOWN + USED_ABILITY for {}", p.getName().getString());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clearAbilityCooldown failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            if (player.level().isClientSide()) return;

            // 延迟清 COOLDOWN：在 BULLET 启动后的下一个 tick 清除
            UUID uuid = player.getUUID();
            // Set.remove returns true only when the UUID was queued, so each successful trigger
            // clears the cooldown exactly once, on the first post-tick after it.
            if (PENDING_COOLDOWN_CLEAR.remove(uuid)) {
                clearAbilityCooldown(player);
                GenericHenshinMod.LOGGER.info("GH-Bullet: cooldown cleared next tick for {} (rider kick now available)",
                        player.getName().getString());
            }

            // 检测"进入 Faiz Axel 形态"边沿，自动触发短时时停
            String curForm = getCurrentFormRegName(player);
            // A player with no stored form gets "", so one who is already in an axel form on the
            // first tick after login counts as entering it and triggers a stop.
            String lastForm = LAST_FAIZ_AXEL_FORM.getOrDefault(player.getUUID(), "");
            // Only the change from non-axel to axel triggers. For example "mod:faiz" followed by
            // "mod:faiz_axel" fires once; staying in axel form does not fire again, and leaving
            // and re-entering fires again.
            if (isFaizAxelForm(curForm) && !isFaizAxelForm(lastForm)) {
                tryFaizAxelBullet(player);
            }
            // The form is stored every tick, including "" when nothing is worn, so the edge test
            // always compares against the previous tick.
            LAST_FAIZ_AXEL_FORM.put(player.getUUID(), curForm);
        } catch (Throwable ignored) {}
    }

    /**
     * 玩家登入：清空该玩家的静态状态（时停护盾、待清冷却、上次形态）以及 KRC 能力 attachment。
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            UUID uuid = player.getUUID();
            // Every per-player collection is reset here, while logout removes only the protection
            // entry, so pending clears and last forms survive until the player joins again.
            BULLET_PROTECT_END.remove(uuid);
            PENDING_COOLDOWN_CLEAR.remove(uuid);
            LAST_FAIZ_AXEL_FORM.remove(uuid);
            clearKrcAttachments(player);
            GenericHenshinMod.LOGGER.info("GH-Bullet: cleared static + KRC attachment state for {} on join",
                    player.getName().getString());
        } catch (Throwable ignored) {}
    }

    /** 清 USED_ABILITY / ABILITY_COOLDOWN / ABILITY_TICK 三个 KRC attachment（defensive）。 */
    private static void clearKrcAttachments(LivingEntity p) {
        if (p == null) return;
        try {
            Class<?> attachType = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Method setData = Entity.class
                    .getMethod("setData", Class.forName("net.neoforged.neoforge.attachment.AttachmentType"), Object.class);
            // defaults[i] is the value written for fieldNames[i], so the two arrays must keep the
            // same length and order. An exception on one field ends the loop and leaves the later
            // fields untouched.
            String[] fieldNames = {"USED_ABILITY", "ABILITY_COOLDOWN", "ABILITY_TICK"};
            Object[] defaults = {"", 0, 0};
            for (int i = 0; i < fieldNames.length; i++) {
                Object type = attachType.getField(fieldNames[i]).get(null);
                Object att = type.getClass().getMethod("get").invoke(type);
                setData.invoke(p, att, defaults[i]);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: clearKrcAttachments failed: {}", t.toString());
        }
    }

    // ======== Faiz Axel Form 时停 ========

    private static boolean isFaizAxelForm(String formId) {
        // A case-insensitive substring test on the form registry id; "" and null are never axel
        // forms.
        return formId != null && !formId.isEmpty() && formId.toLowerCase().contains("axel");
    }

    /** 读取玩家当前变身形态的 regName。 */
    public static String getCurrentFormRegName(ServerPlayer player) {
        try {
            ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
            if (feet == null || feet.isEmpty()) return "";
            Item formItem = KrcCompat.getFormItem(feet, 1);
            // Gives the "namespace:path" form of the registry key, or "" when there is no belt, no
            // form item, or any exception.
            return formItem == null ? "" : String.valueOf(BuiltInRegistries.ITEM.getKey(formItem));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 触发 Faiz Axel Form 短时时停（200 tick），与 clock_up BULLET 共用同一护盾记录。
     */
    private static void tryFaizAxelBullet(ServerPlayer player) {
        try {
            // Energy, cooldown and belt eligibility are not checked here; entering the form is
            // enough once timeclock is loaded.
            if (!TimeclockCompat.isLoaded()) return;
            if (TimeclockCompat.startBulletTime(player.level(), player, FAIZ_AXEL_BULLET_DURATION_TICKS,
                    BULLET_VIRTUAL_TICKRATE)) {
                long protectEnd = player.level().getGameTime() + FAIZ_AXEL_BULLET_DURATION_TICKS;
                // put replaces any earlier end tick, even a later one from a running clock_up
                // stop; for example at game time 1000 the new end is 1200.
                BULLET_PROTECT_END.put(player.getUUID(), protectEnd);
                GenericHenshinMod.LOGGER.info("GH-Bullet: Faiz Axel triggered for {} (duration={}t)",
                        player.getName().getString(), FAIZ_AXEL_BULLET_DURATION_TICKS);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("GH-Bullet: tryFaizAxelBullet error: {}", t.toString());
        }
    }

    // ======== BULLET 时停护盾 ========

    public static boolean isBulletProtectionActive(Player player) {
        if (player == null) return false;
        Long endTick = BULLET_PROTECT_END.get(player.getUUID());
        // A missing entry means no protection, and so does an entry at or before the current game
        // time.
        return endTick != null && player.level().getGameTime() < endTick;
    }

    /**
     * 时停护盾期间取消玩家的一切入站伤害。
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            // Only Player entities are checked, and while protection lasts every incoming damage
            // event is cancelled, whatever its source or amount.
            if (entity instanceof Player player && isBulletProtectionActive(player)) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {}
    }

    /** 下线时清该玩家的 BULLET 护盾记录。 */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        try {
            // Only the protection entry is removed; the pending cooldown clear and last form are
            // left until the next login resets them.
            BULLET_PROTECT_END.remove(event.getEntity().getUUID());
        } catch (Throwable ignored) {}
    }
}
