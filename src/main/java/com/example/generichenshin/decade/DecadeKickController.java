/*
 * Runs a server-side rider kick as a state machine, one per player. tryKick reads the belt in the
 * feet slot, the transform state, the cooldown and water contact. It then picks a KickType from
 * the belt's rider name and the current form id, or hands off to a KRC native ability. For a
 * custom kick it charges the ability meter, sets the cooldown, broadcasts the animation and stores
 * a KickState in ACTIVE. tick must then be called every tick for that player: it derives elapsed
 * ticks from the stored start tick and walks the prep, jump, air and kick phases, spawning Decade
 * cards, the Faiz drill or a visual lightning bolt on the way. In the kick phase tickKick deals
 * area damage through kickHit and drives the dash, and endKick stops the animation and drops the
 * state, except that a Faiz kick that hit something keeps its state until its symbol duration runs
 * out.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.NativeKickStarter;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.DeepRedDrillEntity;
import com.example.generichenshin.faiz.DeepRedDrillSpawner;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 骑士踢状态机：按腰带/形态选择踢法，并逐tick推进动画、音效、卡牌与命中判定。
 */
public final class DecadeKickController {

    /**
     * Deducted from the KRC ability meter attribute when a custom kick starts; creative players
     * skip both the check and the deduction. The Kabuto and other native hand-offs return before
     * this charge is applied.
     */
    public static final int ENERGY_COST = 150;

    /**
     * Set through KrcCompat.setAbilityCooldown on every custom start, creative included; 100 ticks
     * is five seconds at the standard 20 ticks per second. tryKick refuses to start while that
     * cooldown is above zero.
     */
    private static final int COOLDOWN_TICKS = 100;

    // ── 骑兵踢参数 ──
    private static final double DASH_FORWARD = 1.6;   // 正向速度（m/t）
    /**
     * Used by every non-Decade dash in tickKick; Decade uses a hard-coded -0.8 there, and the card
     * layout pairs -0.8 with DASH_FORWARD so the cards line up with Decade's dash.
     */
    private static final double DASH_DOWN    = -0.5;  // 默认向下速度（帝骑用独立值 Y=-0.8）
    /**
     * Grows the player's bounding box by 2.5 on every side, so the hit box is the player box plus
     * 5 blocks in each dimension; everything alive inside it is hit, not only what is in front.
     */
    private static final double AOE_RADIUS   = 2.5;   // 命中判定半径

    // ── 卡牌环绕参数 ──
    private static final int    CARD_COUNT       = 10;
    /**
     * Card index idx sits at CARD_START_DIST + idx * CARD_SPACING along its direction: card 0 at
     * 1.0, card 3 (the first transition card) at 4.0, card 9 at 10.0.
     */
    private static final double CARD_START_DIST  = 1.0;   // 第一张卡距玩家 1.0m
    private static final double CARD_SPACING     = 1.0;   // 每张卡之间间距 1.0m

    // ── 卡牌加成 ──
    private static final float CARD_DAMAGE_PER_BROKEN = 0.5f;
    /**
     * Decade's damage multiplier is 1 + 0.5 per broken card, capped here: 2 broken cards give 2.0,
     * and 5 or more reach the 3.5 cap (10 would otherwise give 6.0).
     */
    private static final float MAX_CARD_DAMAGE_MULTIPLIER = 3.5f;

    // ── 音效资源ID（填对应mod的音效注册名）──
    private static final ResourceLocation FINAL_ATTACKRIDE_DECADE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_attackride_decade");
    private static final ResourceLocation AGITO_ATTACKRIDE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "agito_zuizhong");
    private static final ResourceLocation BLADE_ATTACKRIDE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_kick");
    // 555骑兵踢音效
    private static final ResourceLocation FAIZ_EXCEED_CHARGE =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "exceed_charge");
    /**
     * Played by playKabutoKickSound after KRC accepts the native kabuto_kick, and also listed on
     * the KABUTO kick type.
     */
    private static final ResourceLocation KABUTO_KICK_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kabuto_rider_kick");
    private static final ResourceLocation DAQIEDUAN =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "daqieduan");
    /**
     * Not a KickType sound: tick plays it once at elapsed 20 for the AMAZONS kick, in addition to
     * the start sound.
     */
    private static final ResourceLocation AMAZONS_KICK_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "amazingummy_kick");

    /**
     * One KickState per player UUID; an entry means a kick, or a Faiz symbol extension, is
     * running. Entries are added only by tryKick and removed by tick, endKick and clear.
     */
    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    /** 供外部检查是否骑士踢进行中 */
    public static boolean isKickActive(UUID playerUuid) { return ACTIVE.containsKey(playerUuid); }

    /** 供外部检查骑士踢进度 */
    public static int getKickElapsedTick(Player player) {
        // Returns -1 when there is no kick. Otherwise the count keeps rising through a Faiz symbol
        // extension after the kick itself has ended, because the state stays in ACTIVE.
        KickState s = ACTIVE.get(player.getUUID());
        if (s == null) return -1;
        return player.tickCount - s.startTick;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private DecadeKickController() {}

    // ── 骑士踢状态 ──
    private static final class KickState {
        /**
         * player.tickCount when the kick began; every phase boundary in tick compares elapsed =
         * tickCount - startTick against the KickType timings.
         */
        final int startTick;
        final KickType type;
        /**
         * Set only by endKick, for a Faiz kick whose symbol is still tracking targets; it blocks
         * the kick-phase branch in tick while the state waits for the symbol to expire.
         */
        boolean finished;
        /**
         * Ticks since kickStartTicks, rewritten on every kick-phase tick; 0 marks the first kick
         * tick, which drives single-hit types and Decade's lift tick.
         */
        int kickTick;
        /**
         * One-shot guards: the lightning and the delayed sound each fire once, even though their
         * elapsed checks stay true on later ticks.
         */
        boolean lightningSpawned;
        boolean soundPlayed;
        boolean kickSoundPlayed;  // Amazons 踢击音效播放标记
        // 555骑士踢：碰撞特效→符号追踪
        List<LivingEntity> hitTargets = new ArrayList<>();  // 碰撞到的目标列表（支持多目标）
        /**
         * Set on the first Faiz hit only, and cleared by tick after the symbol duration; a
         * non-null value means the symbol extension is live.
         */
        Vec3 hitDir;  // 踢的方向（供符号旋转追踪）
        /**
         * tickCount of that first hit; the HenshinConfig symbol duration is measured from here,
         * not from later hits.
         */
        int hitTick;   // 碰撞时 tickCount

        // 卡牌环绕支持
        List<DecadeCardEntity> cardEntities = new ArrayList<>();
        /**
         * Count of Decade cards that are broken or no longer alive, recomputed on every kick tick
         * and fed into the damage multiplier.
         */
        int cardsBroken;
        /**
         * True once any card entity has been added; gates the card position updates.
         */
        boolean cardsSpawned;
        boolean cardsEnabled;  // 踢击阶段开始后才启用碰撞

        // 腾空阶段卡牌支持
        Vec3 dashDir;                               // 冲刺方向
        /**
         * Also the index of the next prep card and the schedule key: card n spawns once elapsed
         * reaches n * 14.
         */
        int prepCardsSpawned;                       // 前摇卡已生成数量（前3张）
        /**
         * Decade's jump branch spawns its whole batch of seven only while this is 0, so the batch
         * happens once.
         */
        int transitionCardsSpawned;                 // 腾空卡已生成数量（第4~10张）
        int transitionSpawnCooldown;
        boolean lastTransitionBroken;

        // 深红电钻
        boolean drillSpawned;                       // 是否已生成电钻

        KickState(int startTick, KickType type) {
            this.startTick = startTick;
            this.type = type;
        }
    }

    /**
     * Constructor arguments come in a different order from the fields: name, sound, lightningTick,
     * soundTick, prepTicks, jumpTicks, kickStartTicks, kickDurationTicks, playSound, smallJump,
     * singleHit. The phases run prep [0, prep), jump [prep, prep+jump), air [prep+jump,
     * kickStart), then kick. For DECADE that is 0-42, 43-52, 53-57, then a kick from 58 lasting up
     * to 45 ticks. AMAZONS has jumpTicks 0 and kickStart equal to prep, so it goes straight from
     * prep to kick at tick 20.
     */
    private enum KickType {
        // 帝骑 ZIO-FINAL：卡牌踢
        DECADE("decadeziofinal", FINAL_ATTACKRIDE_DECADE, -1, 0, 43, 10, 58, 45, true,  false, false),
        // 帝骑亚极陀形态：播放 agito_zuizhong 音效
        AGITO("agito_rider_kick", AGITO_ATTACKRIDE, -1, 0, 43, 10, 58, 45, true,  false, false),
        // 亚极陀腰带：仅播动画不带音效
        AGITO_SILENT("agito_rider_kick", null, -1, 0, 43, 10, 58, 45, false, false, false),
        // 剑骑士踢：第20tick落雷（仅视觉）
        BLADE("blade_kick", BLADE_ATTACKRIDE, 20, 0, 30, 5, 40, 26, true,  false, false),
        // 555骑士踢：音效第5tick播放，起跳时生成电钻
        FAIZ("faiz_crimson_smash", FAIZ_EXCEED_CHARGE, -1, 5, 20, 5, 40, 45, true, false, false),
        // Amazons 大切断：轻跳
        AMAZONS("amazons_daqieduan", DAQIEDUAN, -1, 0, 20, 0, 20, 40, true, true, false),
        // 甲斗骑士踢：无碰撞伤害，落地即结束
        KABUTO("kabuto.rider_kick", KABUTO_KICK_SOUND, -1, 0, 56, 0, 60, 30, true, false, false);

        final String animName;
        /**
         * May be null, as for AGITO_SILENT; every play site checks playSound and null first.
         */
        final ResourceLocation sound;
        final boolean playSound;       // 是否播放绝杀音效（false=仅动画，不带音效）
        /**
         * 0 means tryKick plays the sound at start; a positive value is played once by tick, for
         * example FAIZ at elapsed 5.
         */
        final int soundTick;           // 音效播放时刻（tick，0=立即）
        /**
         * -1 disables it. tick spawns the bolt only when this is above 0, as BLADE does at elapsed
         * 20, still inside its 30-tick prep.
         */
        final int lightningTick;
        final int prepTicks;
        final int jumpTicks;
        /**
         * Measured from the kick start, not from the end of the jump; any gap after prep+jump is
         * the air phase.
         */
        final int kickStartTicks;
        /**
         * The kick ends through endKick once kickTick reaches this, unless a landing ends it
         * sooner in tickKick.
         */
        final int kickDurationTicks;
        final boolean smallJump;       // 轻跳（Y=0.42），不走冲刺下坠
        /**
         * When true, tickKick runs only on kickTick 0.
         */
        final boolean singleHit;       // 仅一次命中判定

        KickType(String animName, ResourceLocation sound, int lightningTick, int soundTick,
                 int prepTicks, int jumpTicks, int kickStartTicks, int kickDurationTicks,
                 boolean playSound, boolean smallJump, boolean singleHit) {
            this.animName = animName;
            this.sound = sound;
            this.playSound = playSound;
            this.soundTick = soundTick;
            this.lightningTick = lightningTick;
            this.prepTicks = prepTicks;
            this.jumpTicks = jumpTicks;
            this.kickStartTicks = kickStartTicks;
            this.kickDurationTicks = kickDurationTicks;
            this.smallJump = smallJump;
            this.singleHit = singleHit;
        }
    }

    /** 尝试启动骑士踢。返回true表示已启动。所有KRC调用包try/catch隔离。 */
    public static boolean tryKick(ServerPlayer player) {
        // Every step runs inside one catch of Throwable, so failures in KRC calls, linkage errors
        // included, become a false result instead of escaping.
        try {
            // KRC compat must be initialised before any other KrcCompat call below.
            if (!KrcCompat.ensureInit()) return false;

            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;

            String riderName = KrcCompat.getRiderName(belt.getItem());
            if (riderName == null) return false;
            String riderLower = riderName.toLowerCase();

            if (!KrcCompat.isTransformed(player)) return false;
            if (KrcCompat.getAbilityCooldown(player) > 0) return false;
            // A kick already running counts as success without charging again. This check comes
            // before the water check, so a running kick is still reported while the player is in
            // water.
            if (ACTIVE.containsKey(player.getUUID())) return true;
            if (player.isInWater()) return false;

            // 获取当前形态 formId
            String formId = currentFormId(player, belt).toLowerCase();
            // Branch order matters: the belt's rider name is tested for agito, blade, faiz, kabuto
            // and amazons in that order, and only other belts fall through to the form-based
            // Decade selection.
            KickType type;

            // ── 亚极陀腰带：静音亚极陀骑士踢 ──
            if (riderLower.contains("agito")) {
                // The Agito, Blade and Faiz belt branches each run their own copy of the
                // charge-and-start sequence and return, so they never reach the shared sequence at
                // the bottom.
                type = KickType.AGITO_SILENT;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 亚极陀腰带 → 亚极陀骑士踢（无绝杀音） formId={}", player.getName().getString(), formId);
                double meter = KrcCompat.getAbilityMeter(player);
                boolean consumeEnergy = !player.isCreative();
                // Creative players skip the meter check and the deduction, but the cooldown below
                // is still set.
                if (consumeEnergy && meter < ENERGY_COST) return false;
                if (consumeEnergy) setAbilityMeter(player, meter - ENERGY_COST);
                KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
                sendAnimation(player, type.animName);
                if (type.playSound && type.sound != null && type.soundTick == 0) {
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(type.sound), SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢启动 anim={}（原版时序） meter={}", player.getName().getString(), type.animName, meter);
                return true;
            }

            // ── 剑骑专精：腰带 riderName 本身是 blade 时直接走剑骑士踢 ──
            else if (riderLower.contains("blade") && !riderLower.contains("blades")) {
                // The !contains("blades") test keeps a rider name containing "blades" out of this
                // branch, because "blades" also contains "blade".
                type = KickType.BLADE;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 剑腰带 → 剑骑士踢 formId={}", player.getName().getString(), formId);
                double meter = KrcCompat.getAbilityMeter(player);
                boolean consumeEnergy = !player.isCreative();
                if (consumeEnergy && meter < ENERGY_COST) return false;
                if (consumeEnergy) setAbilityMeter(player, meter - ENERGY_COST);
                KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
                sendAnimation(player, type.animName);
                if (type.playSound && type.sound != null && type.soundTick == 0) {
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(type.sound), SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                if (type.smallJump) {
                    player.setDeltaMovement(0.0, 0.42, 0.0);
                    player.hurtMarked = true;
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.HORSE_JUMP, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢启动 anim={}（原版时序） meter={}", player.getName().getString(), type.animName, meter);
                return true;
            }

            // ── 555骑专精：腰带 riderName 本身是 faiz 时直接走 555骑士踢 ──
            else if (riderLower.contains("faiz")) {
                // The Faiz drill is not spawned here; tick spawns it on the first jump tick.
                type = KickType.FAIZ;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 555腰带 → 555骑士踢 formId={}", player.getName().getString(), formId);
                double meter = KrcCompat.getAbilityMeter(player);
                boolean consumeEnergy = !player.isCreative();
                if (consumeEnergy && meter < ENERGY_COST) return false;
                if (consumeEnergy) setAbilityMeter(player, meter - ENERGY_COST);
                KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);
                sendAnimation(player, type.animName);
                if (type.playSound && type.sound != null && type.soundTick == 0) {
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(type.sound), SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                if (type.smallJump) {
                    player.setDeltaMovement(0.0, 0.42, 0.0);
                    player.hurtMarked = true;
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.HORSE_JUMP, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
                ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢启动 anim={}（原版时序） meter={}", player.getName().getString(), type.animName, meter);
                return true;
            }
            // ── 甲斗骑专精：腰带 riderName 是 Kabuto 时用 KRC 原生 kabuto_kick ──
            else if (riderLower.contains("kabuto")) {
                // Kabuto hands off to the KRC native kabuto_kick; no KickState is stored and no
                // energy is charged here.
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 甲斗腰带 → 甲斗专属踢 formId={}", player.getName().getString(), formId);
                return useNativeKabutoKick(player, formId);
            }
            // ── Amazons专精：腰带 riderName 是 Amazons 时直接走骑驱器踢 ──
            else if (riderLower.contains("amazons") || isAmazonsBelt(belt)) {
                // Matches either by rider name or by the kamenridercraft amazons_driver_ registry
                // prefix; this branch then falls through to the shared charge-and-start sequence.
                type = KickType.AMAZONS;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} Amazons驱动器 → 大切断 formId={}", player.getName().getString(), formId);
            }
            else {
                // ── 其余腰带：先尝试 KRC 原生踢，非帝骑到此为止 ──
                if (tryKickNative(player, formId)) return true;
                // tryKickNative may already have fired a native kick for any belt; otherwise only
                // Decade belts go on. Because native kicks are tried first, a Decade form whose id
                // also contains kiva, wizard or a W name gets the native kick instead of a card
                // kick.
                if (!riderLower.contains("decade")) return false;

                // ── 帝骑：按当前 formId 细分骑士踢类型 ──
                if (formId.contains("agito")) {
                    // These form checks mirror the belt checks but read the current form id, so
                    // Decade in a borrowed form gets that form's kick with its sound.
                    type = KickType.AGITO;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-亚极陀形态 → 亚极陀骑士踢 formId={}", player.getName().getString(), formId);
                }
                else if (formId.contains("blade") && !formId.contains("blades")) {
                    type = KickType.BLADE;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-剑形态 → 剑骑士踢 formId={}", player.getName().getString(), formId);
                }
                else if (formId.contains("faiz")) {
                    type = KickType.FAIZ;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-555形态 → 555骑士踢 formId={}", player.getName().getString(), formId);
                }
                else if (formId.contains("kabuto")) {
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-甲斗形态 → 甲斗专属踢 formId={}", player.getName().getString(), formId);
                    // tryKickNative returns false for kabuto forms, so a Decade belt in a Kabuto
                    // form reaches this native hand-off.
                    return useNativeKabutoKick(player, formId);
                }
                else if (formId.contains("decade") || formId.contains("k_touch") || formId.isEmpty()) {
                    // 帝骑本体或触神骑士形态 → 帝骑踢
                    type = KickType.DECADE;
                    // An empty form id, which currentFormId returns when nothing else is known, is
                    // treated as the base Decade form.
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑本体 → 帝骑骑士踢 formId={}", player.getName().getString(), formId);
                }
                else {
                    // 未匹配的形态 → 交回通用技能，不使用自定义卡牌系统
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑形态无专属踢，交回通用技能 formId={}", player.getName().getString(), formId);
                    // Returns before any energy or cooldown has been touched.
                    return false;
                }
            }

            // ── 能量检查 + 动画 + 音效 + 状态 ──
            double meter = KrcCompat.getAbilityMeter(player);
            // Shared start for the AMAZONS, AGITO, BLADE, FAIZ and DECADE selections above:
            // charge, cooldown, animation, immediate sound, optional hop, then register the state.
            boolean consumeEnergy = !player.isCreative();
            if (consumeEnergy && meter < ENERGY_COST) return false;
            // Writes the attribute base value; the meter read above is the value from before this
            // kick.
            if (consumeEnergy) setAbilityMeter(player, meter - ENERGY_COST);
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

            // 触发自定义动画
            sendAnimation(player, type.animName);

            // 播放骑士踢音效（仅 soundTick=0 时立即播放）
            if (type.playSound && type.sound != null && type.soundTick == 0) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvent.createVariableRangeEvent(type.sound), SoundSource.PLAYERS, 1.0f, 1.0f);
            }

            // 轻跳（Y=0.42）
            if (type.smallJump) {
                // Only AMAZONS has smallJump. The 0.42 upward hop also zeroes horizontal speed,
                // and hurtMarked has the server send the new velocity to the client.
                player.setDeltaMovement(0, 0.42, 0);
                player.hurtMarked = true;
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.HORSE_JUMP, SoundSource.PLAYERS, 1.0f, 1.0f);
            }

            // Stored last, so a refused start leaves no state behind; startTick is the current
            // tickCount, and tick measures every phase from it.
            ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
            GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢启动 anim={}（原版时序） meter={}",
                player.getName().getString(), type.animName, meter);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("DecadeKickController.tryKick failed: {}", t.toString());
            return false;
        }
    }

    /** 每tick调用：推进该玩家的骑士踢状态机 */
    public static void tick(Player p) {
        // Only server players are driven; state is looked up by UUID, and no state means there is
        // nothing to do.
        if (!(p instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();
        KickState s = ACTIVE.get(uuid);
        if (s == null) return;
        // A dead player loses the kick at once: cards are discarded and the state removed, without
        // the stop-animation packet endKick sends.
        if (!player.isAlive()) { clearCards(s); ACTIVE.remove(uuid); return; }
        // Example: a DECADE kick started at tickCount 1000 reaches its kick phase at tickCount
        // 1058, when elapsed is 58.
        int elapsed = player.tickCount - s.startTick;
        KickType type = s.type;

        // ── 卡牌位置更新：跟随玩家（准备+跳跃阶段） ──
        if (s.cardsSpawned && elapsed >= type.prepTicks && elapsed < type.kickStartTicks && !s.cardEntities.isEmpty()) {
            // Cards follow the player through jump and air. During prep they stay where
            // spawnPrepCard placed them, because this call needs elapsed >= prepTicks.
            updateCardPositions(player, s, elapsed);
        }

        // ── 555冲击波符号：延长期间支撑多目标追踪 ──
        if (type == KickType.FAIZ && s.hitDir != null) {
            // While the symbol duration, counted from the first hit, has not run out, dead targets
            // are pruned. After it, targets and hitDir are dropped, which also lets a finished
            // state be removed just below.
            if (player.tickCount - s.hitTick < HenshinConfig.getFaizSymbolDurationTicks()) {
                if (player.level() instanceof ServerLevel) {
                    s.hitTargets.removeIf(t -> !t.isAlive());
                }
            } else {
                s.hitTargets.clear();
                s.hitDir = null;
            }
        }

        // finished时在延长期结束后清理
        if (s.finished && (s.hitDir == null || s.hitTargets.isEmpty() || player.tickCount - s.hitTick >= HenshinConfig.getFaizSymbolDurationTicks())) {
            // A finished Faiz state is removed once the symbol has no direction, has no live
            // targets, or has outlasted its duration. Until then tick continues past this point,
            // but the kick branch stays skipped because finished is set.
            ACTIVE.remove(uuid);
            return;
        }

        // Delayed start sound for types with soundTick > 0; soundPlayed limits it to one play.
        if (type.playSound && type.sound != null && type.soundTick > 0
                && elapsed >= type.soundTick && !s.soundPlayed) {
            s.soundPlayed = true;
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(type.sound), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        // Amazons 踢击音效：动画开始 1 秒后播放 1 次
        if (type == KickType.AMAZONS && elapsed >= 20 && !s.kickSoundPlayed) {
            s.kickSoundPlayed = true;
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(AMAZONS_KICK_SOUND), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        // The bolt is visual only, placed at the bottom centre of the block the player stands in,
        // and spawns once.
        if (type.lightningTick > 0 && elapsed >= type.lightningTick && !s.lightningSpawned) {
            s.lightningSpawned = true;
            if (player.level() instanceof ServerLevel sl) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
                if (bolt != null) {
                    bolt.moveTo(Vec3.atBottomCenterOf(BlockPos.containing(player.getX(), player.getY(), player.getZ())));
                    bolt.setVisualOnly(true);
                    sl.addFreshEntity(bolt);
                }
            }
        }

        // Prep: horizontal speed is zeroed each tick but vertical speed is kept, so the AMAZONS
        // start hop and gravity still act.
        if (elapsed < type.prepTicks) {
            // PRE-JUMP：锁定水平移动
            if (type != KickType.KABUTO) {
                player.setDeltaMovement(0, player.getDeltaMovement().y, 0);
                player.hurtMarked = true;
            }
            // 前摇卡牌生成（每14tick一张，共3张）
            if (type == KickType.DECADE && s.prepCardsSpawned < 3) {
                // Prep card n is due at elapsed n * 14, so cards 0, 1 and 2 appear at ticks 0, 14
                // and 28, all inside DECADE's 43-tick prep. At most one card spawns per tick,
                // since each spawn raises the count.
                int delay = s.prepCardsSpawned * 14;
                if (elapsed >= delay) {
                    spawnPrepCard(player, s);
                }
            }
        } else if (elapsed >= type.prepTicks && elapsed < type.prepTicks + type.jumpTicks) {
            // 555骑士踢：起跳瞬间自动生成深红电钻（正前方锁定目标）
            if (type == KickType.FAIZ && !s.drillSpawned) {
                // The flag is set before the spawn call, so the drill is attempted only once, on
                // the first jump tick (elapsed 20 for FAIZ).
                s.drillSpawned = true;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 起跳瞬间，正前方锁定目标生成深红电钻",
                    player.getName().getString());
                DeepRedDrillSpawner.trySpawn(player);
            }
            // JUMP：冲刺起跳（统一 X=0.6, Y=0.7）
            Vec3 look = player.getLookAngle();
            // Reapplied on every jump tick, so a DECADE jump keeps rising at 0.7 per tick for all
            // 10 jump ticks while moving horizontally at 0.6 times the look vector.
            player.setDeltaMovement(look.x * 0.6, 0.7, look.z * 0.6);
            player.hurtMarked = true;

            // 腾空阶段生成过渡卡牌（起跳瞬间批量生成7张）
            if (type == KickType.DECADE && s.transitionCardsSpawned == 0) {
                // All seven transition cards, indices 3 to 9, spawn in one tick; the == 0 guard
                // limits this to the first jump tick.
                for (int i = 0; i < 7; i++) {
                    spawnTransitionCard(player, s);
                }
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 腾空阶段生成7张过渡卡，共10张卡牌", player.getName().getString());
            }

            // 每 tick 更新已有卡牌位置（朝脚下斜向下）
            if (type == KickType.DECADE && s.cardsSpawned) {
                updateCardPositions(player, s, elapsed);
            }
        } else if (elapsed >= type.prepTicks + type.jumpTicks && elapsed < type.kickStartTicks) {
            // AIR：空中滞空，卡牌继续斜向下追踪
            if (type == KickType.DECADE && s.cardsSpawned) {
                updateCardPositions(player, s, elapsed);
            }
        } else if (elapsed >= type.kickStartTicks && !s.finished) {
            // KICK phase
            s.kickTick = elapsed - type.kickStartTicks;
            // 帝骑卡牌启用：开始碰撞判定
            if (type == KickType.DECADE && !s.cardsEnabled) {
                // setCanBreak(true) is applied once, on the first kick tick, to every card still
                // alive.
                s.cardsEnabled = true;
                for (DecadeCardEntity card : s.cardEntities) {
                    if (card != null && card.isAlive()) card.setCanBreak(true);
                }
                // 踢击开始时给一个向上的速度
                Vec3 keepVel = player.getDeltaMovement();
                // The first kick tick sets vertical speed to 0.3 and keeps horizontal speed;
                // tickKick skips its dash on kickTick 0, so this lift is not overwritten in the
                // same tick.
                player.setDeltaMovement(keepVel.x, 0.3, keepVel.z);
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 踢击开始，10张卡牌启用穿过判定", player.getName().getString());
            }
            // 更新打碎计数（帝骑）
            if (type == KickType.DECADE && s.cardsSpawned) {
                // Broken cards and cards that are no longer alive both count toward the
                // multiplier.
                int broken = 0;
                for (DecadeCardEntity card : s.cardEntities) {
                    if (card.isBroken() || !card.isAlive()) broken++;
                }
                s.cardsBroken = broken;
            }
            // 伤害判定（单段/多段）
            if (s.kickTick == 0 || !type.singleHit) {
                // Single-hit types (AMAZONS) run the hit and movement logic only on kickTick 0.
                // Other types run it on every kick tick, so a target that stays in range is hit
                // again each tick.
                tickKick(player, s);
            }
            // Duration cap: DECADE ends at kickTick 45, which is elapsed 103, if it has not landed
            // earlier. tickKick may already have ended the kick in this tick.
            if (s.kickTick >= type.kickDurationTicks && !s.finished) {
                endKick(player);
            }
        }
    }

    /** 骑兵踢：每tick命中检测 + 冲刺速度，落地即结束。 */
    private static void tickKick(ServerPlayer player, KickState s) {
        // Hit detection runs before movement, so hits use the position reached on the previous
        // tick.
        KickType type = s.type;

        // 甲斗特殊：不碰撞伤害，不加任何速度，仅落地检测结束
        if (type == KickType.KABUTO) {
            // KABUTO deals no damage here and ends only on a landing after its first kick tick.
            if (player.onGround() && s.kickTick > 0) {
                endKick(player);
            }
            return;
        }

        // 碰撞命中检测 + 绝杀特效
        if (player.level() instanceof ServerLevel sl) {
            Vec3 look = player.getLookAngle();
            AABB aoe = player.getBoundingBox().inflate(AOE_RADIUS);
            // The filter drops the kicker, dead entities and creative players; every other living
            // entity in the box is hit, other players included.
            List<LivingEntity> rawHits = sl.getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e != player && e.isAlive()
                    && !(e instanceof Player cp && cp.isCreative()));
            // Only DECADE scales with broken cards; for example, 3 broken gives 1 + 3 * 0.5 = 2.5.
            float cardMult = type == KickType.DECADE
                ? Math.min(1.0f + s.cardsBroken * CARD_DAMAGE_PER_BROKEN, MAX_CARD_DAMAGE_MULTIPLIER)
                : 1.0f;
                for (LivingEntity e : rawHits) {
                    // FAIZ gets the sound, the drill trigger and target tracking but no explosion.
                    // All other types get a zero-power explosion with no block interaction, plus
                    // 30 emitter particles.
                    if (type == KickType.FAIZ) {
                        // 555：碰撞特效，不生成爆炸粒子，只播音效
                        sl.playSound(null, e.getX(), e.getY(), e.getZ(),
                            SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0f, 1.0f);
                        // 深红电钻联动：碰撞 → 触发电钻符号显示+追踪
                        triggerDrillOnHit(sl, player, e);
                        // 555碰撞特效追踪：记录所有命中目标（支持多目标追踪）
                        if (!s.hitTargets.contains(e)) {
                            // Each target is recorded once; only the first hit sets the symbol
                            // direction and start tick, so later hits do not extend the symbol
                            // duration.
                            s.hitTargets.add(e);
                            if (s.hitDir == null) {
                                s.hitDir = player.getLookAngle().normalize();
                                s.hitTick = player.tickCount;
                            }
                        }
                    } else {
                        // 其他：explode + EXPLOSION_EMITTER 粒子 + DRAGON_FIREBALL_EXPLODE 音效
                        sl.explode(null, e.getX(), e.getY(), e.getZ(), 0f, Level.ExplosionInteraction.NONE);
                        sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                            e.getX(), e.getY(), e.getZ(), 30, 0.2, 0.3, 0.2, 1.0);
                        sl.playSound(null, e.getX(), e.getY(), e.getZ(),
                            SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0f, 1.0f);
                    }
                    // Damage is dealt to every listed entity each time tickKick runs, FAIZ
                    // included.
                    kickHit(player, e, cardMult);
                }
        }

        // Light-jump types (AMAZONS) get no dash and no landing end; they finish only by
        // kickDurationTicks. DECADE keeps the lift it gets on its first kick tick.
        if (!s.type.smallJump && !(type == KickType.DECADE && s.kickTick == 0)) {
            // 踢击期间保持冲刺速度
            Vec3 look = player.getLookAngle();
            // The dash overwrites velocity on every kick tick: forward at 1.6 times the look
            // vector, and down at 0.8 for DECADE or 0.5 for other types.
            double downVel = type == KickType.DECADE ? -0.8 : DASH_DOWN;
            player.setDeltaMovement(look.x * DASH_FORWARD, downVel, look.z * DASH_FORWARD);
            player.hurtMarked = true;
            // 帝骑至少踢4tick后落地才结束，其他1tick
            int minKickTicks = type == KickType.DECADE ? 4 : 1;
            // DECADE must reach kickTick 4 before a landing ends it; other types end on any
            // landing from kickTick 1.
            if (player.onGround() && s.kickTick >= minKickTicks) {
                endKick(player);
            }
        }
    }

    /**
     * Stops the animation for every player in the dimension. It then either keeps a Faiz state
     * marked finished while its symbol is live, or discards the cards and removes the state.
     */
    private static void endKick(ServerPlayer player) {
        // 停止骑兵踢动画
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                new StopPlayerAnimationPacket(player.getId()));
        }
        // 555冲击波：KickState保留让符号继续旋转追踪目标
        KickState s = ACTIVE.get(player.getUUID());
        // The state is kept only when the kick is FAIZ, hit at least one target, and the symbol
        // duration from the first hit has not run out; tick removes it later.
        if (s != null && s.type == KickType.FAIZ && s.hitDir != null && !s.hitTargets.isEmpty()
                && player.tickCount - s.hitTick < HenshinConfig.getFaizSymbolDurationTicks()) {
            s.finished = true;
            // Cards are cleared either way; only the state's lifetime differs.
            clearCards(s);
            GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢结束，∅符号持续中，延迟移除KickState",
                player.getName().getString());
        } else {
            if (s != null) {
                clearCards(s);
            }
            ACTIVE.remove(player.getUUID());
            GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢结束（能量不返还）", player.getName().getString());
        }
    }

    // ── 前摇卡牌生成 ──
    private static void spawnPrepCard(ServerPlayer player, KickState s) {
        // Runs only in a server level. On this early return the spawn count is not advanced, so
        // the same card is retried next tick.
        if (!(player.level() instanceof ServerLevel sl)) return;
        int idx = s.prepCardsSpawned;
        // dir = 玩家水平朝前方
        Vec3 look = player.getLookAngle();
        // Flattens the look to horizontal, so prep cards stay level in front of the player
        // whatever the pitch.
        Vec3 dir = new Vec3(look.x, 0, look.z).normalize();
        // Prep cards sit at 1, 2 and 3 blocks ahead, 0.75 below the player's position.
        double dist = CARD_START_DIST + idx * CARD_SPACING;
        // 生成高度：玩家 Y - 0.75
        Vec3 pos = player.position().add(
            dir.x * dist, -0.75, dir.z * dist);
        DecadeCardEntity card = GenericHenshinMod.DECADE_CARD.get().create(sl);
        if (card != null) {
            card.setOwner(player.getUUID());
            card.setCardIndex(idx);
            card.setIsPrepCard(true);
            // Yaw + 180 turns the card to face back toward the player; pitch copies the player's.
            card.moveTo(pos.x, pos.y, pos.z, player.getYRot() + 180f, player.getXRot());
            sl.addFreshEntity(card);
            s.cardEntities.add(card);
            s.cardsSpawned = true;
            card.spawnRoyalEffects(sl);
        }
        // Counted even when the entity factory returned null, so the 14-tick schedule moves on.
        s.prepCardsSpawned++;
        GenericHenshinMod.LOGGER.info("DecadeKickController: {} 前摇卡#{}生成（胸部高度，水平排列，帝王剑效果）", player.getName().getString(), idx);
    }

    // ── 腾空阶段卡牌生成（第4~10张：沿冲刺方向排列） ──
    private static void spawnTransitionCard(ServerPlayer player, KickState s) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        // Transition indices continue after the three prep cards, running from 3 to 9.
        int idx = 3 + s.transitionCardsSpawned;
        // 冲刺方向（视线水平分量 + 向下）
        Vec3 look = player.getLookAngle();
        // Example for a level look along +z: (0, -0.8, 1.6) normalises to about (0, -0.447,
        // 0.894), so card 3, at distance 4, sits about 3.58 ahead and 1.79 below baseY.
        Vec3 moveDir = new Vec3(
            look.x * DASH_FORWARD, -0.8, look.z * DASH_FORWARD
        ).normalize();
        s.dashDir = moveDir;
        double dist = CARD_START_DIST + idx * CARD_SPACING;
        // 沿着运动方向从玩家位置衍生
        double baseY = player.getY() - 0.75;
        Vec3 pos = new Vec3(
            player.getX() + moveDir.x * dist,
            baseY + moveDir.y * dist,
            player.getZ() + moveDir.z * dist
        );
        DecadeCardEntity card = GenericHenshinMod.DECADE_CARD.get().create(sl);
        if (card != null) {
            card.setOwner(player.getUUID());
            card.setCardIndex(idx);
            card.setIsPrepCard(false);
            // 转向运动方向：yaw朝运动水平方向，pitch朝运动垂直方向
            float[] kickAngle = calcCardAngleFromVelocity(player);
            card.moveTo(pos.x, pos.y, pos.z, kickAngle[0], kickAngle[1]);
            sl.addFreshEntity(card);
            s.cardEntities.add(card);
            s.cardsSpawned = true;
        }
        // Counted even when no entity was created.
        s.transitionCardsSpawned++;
    }

    // ── 555骑士踢→深红电钻联动：碰撞时触发电钻符号显示+追踪 ──
    private static void triggerDrillOnHit(ServerLevel sl,
                                          ServerPlayer player, LivingEntity target) {
        // 触发目标附近、属于该玩家并锁定该目标的未触发电钻
        List<DeepRedDrillEntity> drills = sl.getEntitiesOfClass(
                DeepRedDrillEntity.class, target.getBoundingBox().inflate(2.0),
                e -> e.isAlive() && player.getUUID().equals(e.getOwnerUUID())
                        && target.getUUID().equals(e.getTargetUUID()) && !e.isTriggered());
        // Only drills within 2 blocks of the target's box, owned by this player, aimed at this
        // target and not yet triggered receive the hit.
        for (DeepRedDrillEntity drill : drills) {
            drill.onKickHit(sl, player);
        }
    }

    /** 移除所有残留卡牌实体（结束时调用，防止悬空） */
    private static void clearCards(KickState s) {
        // An empty list returns at once, and the list is emptied after discarding, so repeat calls
        // do nothing.
        if (s == null || s.cardEntities.isEmpty()) return;
        for (DecadeCardEntity card : s.cardEntities) {
            if (card != null && card.isAlive()) card.discard();
        }
        s.cardEntities.clear();
    }

    /** 按玩家速度方向计算卡牌朝向 {yaw, pitch}；速度过小时用视线方向+冲刺下坠代替。 */
    private static float[] calcCardAngleFromVelocity(Player player) {
        var vel = player.getDeltaMovement();
        double len = vel.length();
        // Below 0.1 blocks per tick the fallback vector is used; its length is at least 0.8
        // because of the fixed -0.8, so the divisions below never divide by zero.
        if (len < 0.1) {
            // 速度不足，用视线方向+冲刺垂坠补位
            var look = player.getLookAngle();
            vel = new Vec3(
                look.x * DASH_FORWARD, -0.8, look.z * DASH_FORWARD);
            len = vel.length();
        }
        double nx = vel.x / len;   // 速度方向 = 脚指向
        double ny = vel.y / len;
        double nz = vel.z / len;

        // yaw: atan2(nx, -nz)
        float yaw = (float) Math.toDegrees(Math.atan2(nx, -nz));
        // pitch: asin(ny)
        float pitch = (float) Math.toDegrees(Math.asin(ny));
        // Example: velocity (0, -1, 0) gives pitch -90, and velocity along +x gives yaw atan2(1,
        // 0) = 90.
        return new float[]{ yaw, pitch };
    }

    /** 更新所有卡牌位置+朝向。前3张（前摇卡）：朝向玩家背后，pitch取玩家视角。
     *  后续卡：朝向运动方向。 */
    private static void updateCardPositions(ServerPlayer player, KickState s, int elapsed) {
        // Cards are laid along the normalised dash direction, the same vector spawnTransitionCard
        // uses, while their facing follows the actual velocity.
        Vec3 look = player.getLookAngle();
        Vec3 centerDir = new Vec3(
            look.x * DASH_FORWARD, -0.8, look.z * DASH_FORWARD
        ).normalize();
        s.dashDir = centerDir;

        float[] velAngle = calcCardAngleFromVelocity(player);
        float centerYaw = velAngle[0];
        float centerPitch = velAngle[1];
        // 前摇卡固定朝向：玩家背后方向
        float prepYaw = player.getYRot() + 180f;

        // 起跳阶段卡牌高度从 Y-0.75 逐渐降到 Y-1.75
        double fraction = 1.0;
        // During the jump the drop grows linearly: at DECADE elapsed 48, (48 - 43) / 10 = 0.5 puts
        // cards at Y - 1.25. Outside the jump the fraction stays 1, so cards sit at Y - 1.75.
        if (elapsed >= s.type.prepTicks && elapsed < s.type.prepTicks + s.type.jumpTicks) {
            fraction = (double)(elapsed - s.type.prepTicks) / s.type.jumpTicks;
        }
        double endY = player.getY() - 1.75;
        double baseY = player.getY() - 0.75;

        for (DecadeCardEntity card : s.cardEntities) {
            // Broken or dead cards are left where they are.
            if (card == null || !card.isAlive() || card.isBroken()) continue;
            int idx = card.getCardIndex();
            double dist = CARD_START_DIST + idx * CARD_SPACING;
            // Each card is offset along the dash direction by its own distance, so it keeps its
            // slot on the line.
            double y = baseY + (endY - baseY) * fraction;
            card.moveTo(
                player.getX() + centerDir.x * dist,
                y + centerDir.y * dist,
                player.getZ() + centerDir.z * dist,
                idx < 3 ? prepYaw : centerYaw,
                idx < 3 ? player.getXRot() : centerPitch);
        }
    }

    /** 骑兵踢命中：击退 + 伤害（5+下落距离+效果加成，乘卡牌倍率）+ 低于1/3血附加爆炸效果 */
    private static void kickHit(ServerPlayer player, LivingEntity target, float cardMult) {
        // Base damage is 5 plus the kicker's fall distance, which is reset at once, so when
        // several targets are hit in one tick only the first gets the fall bonus.
        float damage = 5.0F + player.fallDistance;
        player.resetFallDistance();
        target.push(player.getLookAngle().scale(1.5));
        player.hurtMarked = true;
        // PUNCH adds amplifier + 1, and Strength adds 3 per level. For example, fall 3 with
        // Strength II gives 5 + 3 + 6 = 14, and two broken Decade cards double that to 28.
        if (player.hasEffect(EffectCore.PUNCH)) damage += player.getEffect(EffectCore.PUNCH).getAmplifier() + 1.0F;
        if (player.hasEffect(MobEffects.DAMAGE_BOOST)) damage += (player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        damage *= cardMult;
        // lookupOrThrow and getOrThrow throw if the rider kick damage type is not registered.
        Holder<DamageType> rider = player.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(RiderDamageTypes.RIDER_KICK);
        // The player is both the direct and the causing entity, and the source is located at the
        // player's position.
        target.hurt(new DamageSource(rider, player, player, player.position()), damage);
        if (player.level() instanceof ServerLevel sl) sl.sendParticles(ParticleTypes.EXPLOSION,
            player.getX(), player.getY() + 0.5D, player.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Checked after the hit, so a target that drops below a third of its max health gets
        // EXPLODE for 40 ticks at amplifier 3, reapplied on each later hit.
        if (target.getHealth() < target.getMaxHealth() / 3.0F) target.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
    }

    /**
     * Same check as isKickActive.
     */
    public static boolean isActive(UUID u) { return ACTIVE.containsKey(u); }
    /**
     * Discards the cards and removes the state without the stop-animation packet that endKick
     * sends.
     */
    public static void clear(UUID u) { KickState s = ACTIVE.get(u); if (s != null) clearCards(s); ACTIVE.remove(u); }

    /**
     * Returns the first non-base form id found in slots 0 to 5, skipping any slot that throws.
     * Failing that, it returns the last recorded form for this player and belt serial, then the
     * belt's first base form, then an empty string, which the Decade path treats as the base form.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // 先轮询形态槽位，再回退到记录的最近形态，最后用腰带基础形态
        List<String> baseIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        for (int slot = 0; slot < 6; slot++) {
            try {
                String id = KrcCompat.getFormItemId(belt, slot);
                if (id == null || id.isEmpty()) continue;
                // Base form ids are skipped, so a filled base slot does not hide a form item
                // equipped in a later slot.
                if (!baseIds.contains(id)) return id;
            } catch (Throwable ignored) {}
        }
        String serial = KrcCompat.ensureBeltSerial(belt);
        String f = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (f != null && !f.isEmpty()) return f;
        return baseIds.isEmpty() ? "" : baseIds.get(0);
    }

    // ── 能量：KRC AbilityMeter attribute ──
    private static void setAbilityMeter(LivingEntity e, double v) {
        // If the attribute is missing, the meter is left unchanged and the kick still starts.
        AttributeInstance i = e.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (i != null) i.setBaseValue(v);
    }

    /** 检测驱动器是否为Amazons系列（按注册名 kamenridercraft:amazons_driver_*） */
    private static boolean isAmazonsBelt(ItemStack belt) {
        if (belt == null || belt.isEmpty()) return false;
        try {
            // The item's registry key must be in the kamenridercraft namespace with a path
            // starting amazons_driver_; any exception counts as not Amazons.
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(belt.getItem());
            return key != null && "kamenridercraft".equals(key.getNamespace()) && key.getPath().startsWith("amazons_driver_");
        } catch (Throwable t) { return false; }
    }

    /** 发送自定义动画到同维度所有玩家。 */
    private static void sendAnimation(ServerPlayer player, String animName) {
        // The packet goes to every player in the kicker's dimension, the kicker included, keyed by
        // entity id.
        if (!(player.level() instanceof ServerLevel sl)) return;
        PacketDistributor.sendToPlayersInDimension(sl,
            new PlayerAnimationPacket(player.getId(), animName));
    }

    /** 甲斗骑士踢：触发 KRC 原版 kabuto_kick 并补播音效 */
    private static boolean useNativeKabutoKick(ServerPlayer player, String formId) {
        // Unlike the custom kicks, energy, cooldown and animation are left to the KRC ability
        // here.
        try {
            // KRC 技能正在进行中时不重复触发
            int tick = KrcCompat.getAbilityTick(player);
            // A KRC ability already running counts as handled, so tryKick returns true without
            // triggering a second one.
            if (tick > 0) {
                GenericHenshinMod.LOGGER.info("DecadeKickController: kabuto_kick 跳过（KRC 技能进行中 tick={}）", tick);
                return true; // 返回true防止继续走其他分支
            }
            boolean ok = KrcCompat.triggerAbility(player, "kabuto_kick");
            if (!ok) {
                GenericHenshinMod.LOGGER.warn("DecadeKickController: kabuto_kick 触发失败（KRC 拒绝：能量不足/冷却中/未变身）formId={}", formId);
                return false;
            }
            // The sound plays only after KRC has accepted the trigger.
            playKabutoKickSound(player);
            GenericHenshinMod.LOGGER.info("DecadeKickController: {} 已触发 KRC 原版 kabuto_kick (formId={})", player.getName().getString(), formId);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("DecadeKickController: kabuto_kick 异常: {}", t.toString()); return false;
        }
    }

    /** 播放甲斗踢专属音效 */
    private static void playKabutoKickSound(ServerPlayer player) {
        try {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvent.createVariableRangeEvent(KABUTO_KICK_SOUND),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        } catch (Throwable t) {
            // A failed sound only logs; the kick still counts as started.
            GenericHenshinMod.LOGGER.warn("DecadeKickController: 甲斗踢音效播放失败: {}", t.toString());
        }
    }

    /** 触发 KRC 原生技能；KRC 技能进行中时直接返回 true，不重复触发。 */
    private static boolean useNativeKick(ServerPlayer player, String kickName, String formId) {
        // A running KRC ability makes this return true without triggering anything.
        if (KrcCompat.getAbilityTick(player) > 0) return true;
        boolean ok = KrcCompat.triggerAbility(player, kickName);
        if (ok)
            GenericHenshinMod.LOGGER.info("DecadeKickController: {} switch KRC native {} (formId={})",
                player.getName().getString(), kickName, formId);
        else GenericHenshinMod.LOGGER.warn("DecadeKickController: {} trigger failed formId={}", kickName, formId);
        // A false result sends tryKick on to its Decade belt and form checks.
        return ok;
    }

    /** 尝试KRC原版技能：有自定义状态机的形态返回false，其余按 formId 触发对应原生踢。 */
    private static boolean tryKickNative(ServerPlayer player, String formId) {
        // Forms that tryKick handles itself (agito, blade but not blades, faiz, amazons, kabuto)
        // return false here. The checks run in order, so the first matching substring wins.
        if (formId.contains("agito"))   return false;
        if (formId.contains("blade") && !formId.contains("blades")) return false;
        if (formId.contains("faiz"))    return false;
        if (formId.contains("amazons")) return false;
        if (formId.contains("kabuto")) return false;
        if (formId.contains("kiva"))    return useNativeKick(player, "kiva_kick", formId);
        // Wizard and W forms start through NativeKickStarter instead of triggerAbility, so the
        // running-ability check in useNativeKick does not apply to them.
        if (formId.contains("wizard"))  return NativeKickStarter.startKick(player, "wizard_kick_flame");
        if (formId.contains("cyclone") || formId.contains("joker")
                || formId.contains("w_card") || formId.contains("w_cyclone") || formId.contains("w_joker"))
            return NativeKickStarter.startKick(player, "joker_memory_kick");
        // Decade base, K-Touch and empty form ids return false so tryKick continues to its Decade
        // selection; any other form gets the generic KRC rider_kick.
        if (formId.contains("decade") || formId.contains("k_touch") || formId.isEmpty())
            return false; // 帝骑由自定义状态机处理，不应走此分支
        return useNativeKick(player, "rider_kick", formId);
    }
}
