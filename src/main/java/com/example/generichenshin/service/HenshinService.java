/*
 * Server-side handling of belt-based transformation. Event handlers react to server start, item
 * tosses, effect application, right-clicks, login, logout and death, and public methods serve
 * transform, form switching, weapon saving and form listing. The belt in the feet slot drives
 * everything: its serial keys the last form in HenshinConfig and the weapons in WeaponService, and
 * form lists reach the client as packets. On every even player tick the controllers run first. The
 * feet item and full-armor state are then compared with per-player maps, and weapons are captured
 * or given when they change. Those map entries are dropped on logout, and a static flag guards
 * flight-effect replacement against re-entry.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.AgitoHenshinController;
import com.example.generichenshin.blade.BladeHenshinController;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.FlightReplaceConfig;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeHenshinController;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.faiz.FaizHenshinController;
import com.example.generichenshin.ichigo.IchigoHenshinController;
import com.example.generichenshin.kabuto.KabutoHenshinController;
import com.example.generichenshin.kuuga.KuugaHenshinController;
import com.example.generichenshin.network.FormListSyncPacket;
import com.example.generichenshin.network.FormSwitchResultPacket;
import com.example.generichenshin.network.KickModeSyncPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.ryuki.RyukiHenshinController;
import com.example.generichenshin.zio.ZioHenshinController;
import com.example.generichenshin.zio.ZioKickController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AirItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HenshinService {

    /**
     * Re-entry guard for onMobEffectApplicable. It is true only while the replacement glide effect
     * is being added, so any Applicable event raised inside that addEffect call skips the
     * replacement branch. One flag serves every player, and a finally block resets it so an
     * exception cannot leave it at true.
     */
    private static boolean replacingFlight = false;

    // 追踪每个玩家上一次检查时是否穿着全套盔甲，用于检测穿/脱甲并还原或捕获武器
    private static final Map<UUID, Boolean> lastArmorWorn = new ConcurrentHashMap<>();

    // 上一次检查时脚部槽物品 ID，用于检测腰带被更换或脱下
    private static final Map<UUID, String> lastBeltKey = new ConcurrentHashMap<>();

    // 上一次检查时的腰带序列号，腰带变化时按旧序列号捕获武器
    private static final Map<UUID, String> lastBeltSerial = new ConcurrentHashMap<>();

    // 上次切换形态的游戏刻，用于切换冷却
    private static final Map<UUID, Long> lastSwitchTick = new ConcurrentHashMap<>();

    /**
     * Private constructor, since the class is used only through its static members.
     */
    private HenshinService() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The world directory is stored before any of the load calls that follow. Those calls then
        // run in a fixed order: settings, the one-off migration, weapon mappings, remembered forms
        // and form weapons.
        HenshinConfig.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        HenshinConfig.loadSettings();
        HenshinConfig.migrateWorldDataOnce();
        HenshinConfig.loadWeaponMappings();
        HenshinConfig.loadRememberedForms();
        HenshinConfig.loadFormWeapons();
        // clear weapon state left over from a previous session
        WeaponService.clearAll();
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        // Any failure while reading the tossed stack is swallowed by the catch at the end, so an
        // error here never blocks a toss. Only a successful read of the temp flag cancels it.
        try {
            ItemStack stack = event.getEntity().getItem();
            if (stack.isEmpty() || !stack.has(DataComponents.CUSTOM_DATA)) return;
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            if (custom == null) return;
            // getBoolean returns false for an absent key, so stacks with custom data but without
            // the marker pass through untouched.
            CompoundTag tag = custom.copyTag();
            // 带 generic_henshin_temp 标记的临时变身道具禁止丢出（防刷）
            if (tag != null && tag.getBoolean("generic_henshin_temp")) {
                // Cancelling the event and also discarding the item entity leaves no dropped copy
                // of the temporary item in the world.
                event.setCanceled(true);
                // 直接删除掉落物实体
                event.getEntity().discard();
                if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                    GenericHenshinMod.LOGGER.debug("HenshinService: 丢出的临时变身道具已删除（防刷） item={}", stack.getItem());
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void setHenshinStage(ServerPlayer player, int stage) {
        try {
            if (stage <= 0) {
                player.server.getCommands().performPrefixedCommand(
                    player.createCommandSourceStack(),
                    "scoreboard players reset @s krc.henshin-stage");
                return;
            }
            player.server.getCommands().performPrefixedCommand(
                player.createCommandSourceStack(),
                "scoreboard players set @s krc.henshin-stage " + stage);
        } catch (Throwable t) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("HenshinService: setHenshinStage({}) failed: {}", stage, t.toString());
            }
        }
    }

    /**
     * 读取玩家 {@code krc.henshin-stage} 计分板值；目标不存在或未设置时返回 0。
     */
    public static int getHenshinStage(ServerPlayer player) {
        try {
            Scoreboard scoreboard = player.getScoreboard();
            Objective objective = scoreboard.getObjective("krc.henshin-stage");
            if (objective == null) return 0;
            // A missing score info yields 0, the same as a missing objective, so a caller cannot
            // tell an unset score from an explicit 0.
            ReadOnlyScoreInfo info = scoreboard.getPlayerScoreInfo(player, objective);
            return info == null ? 0 : info.value();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * 检测 KRC 音效包是否存在，通过 {@code krc.henshin-stage} 计分板目标是否存在判断。
     */
    public static boolean isKrcSoundPackPresent(ServerPlayer player) {
        try {
            // Any exception while reading the scoreboard counts as the objective being absent.
            return player.getScoreboard().getObjective("krc.henshin-stage") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 每 2 tick 驱动各变身控制器，并检查腰带状态：
     * <ul>
     *   <li>脚部物品变化 → 按旧序列号捕获武器，重发形态列表</li>
     *   <li>刚穿上全套盔甲 → giveFormWeapon</li>
     *   <li>刚脱下全套盔甲 → captureWeapon</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are processed, so this handler does nothing for client-side players.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // 仅每 2 tick 处理一次
        if (player.tickCount % 2 != 0) return;
        UUID id = player.getUUID();
        // The controllers and the time-stop service tick in this fixed order on every even tick,
        // before the belt and armor checks below and whatever the player is wearing.
        KuugaHenshinController.tick(player);
        IchigoHenshinController.tick(player);
        ZioHenshinController.tick(player);
        ZioKickController.tick(player);
        AgitoHenshinController.tick(player);
        DecadeHenshinController.tick(player);
        BladeHenshinController.tick(player);
        FaizHenshinController.tick(player);
        KabutoHenshinController.tick(player);
        RyukiHenshinController.tick(player);
        DecadeKickController.tick(player);
        ZioTimeStopService.tick(player);
        // 检测脚部物品变化（腰带被替换或脱下）
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        // The key is an empty string for an empty slot and otherwise the registry id of the feet
        // item, so it is never null.
        String currentBeltKey = beltStack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(beltStack.getItem()).toString();
        String prevBeltKey = lastBeltKey.get(id);
        // Because currentBeltKey is never null, a player with no record yet always counts as
        // changed, for example on the first check after login. Nothing is captured then, since no
        // serial is stored, but the key is recorded and the form list is sent.
        boolean beltKeyChanged = (prevBeltKey == null) ? (currentBeltKey != null) : !prevBeltKey.equals(currentBeltKey);
        if (beltKeyChanged) {
            // 按上一次记录的腰带序列号捕获武器
            String prevSerial = lastBeltSerial.remove(id);
            if (prevSerial != null) {
                WeaponService.captureWeapon(player, prevSerial, null);
            }
            lastBeltKey.put(id, currentBeltKey);
            // 跟踪新序列号
            if (!beltStack.isEmpty() && KrcCompat.isBelt(beltStack.getItem())) {
                // Only a belt gets a tracked serial. For an empty slot or a non-belt item the
                // entry stays absent, and the next change has nothing to capture.
                lastBeltSerial.put(id, KrcCompat.ensureBeltSerial(beltStack));
            }
            // 腰带变化后重发形态列表
            sendFormList(player);
        }
        // Wearing needs all three: a non-empty feet item, that item being a belt, and full armor
        // for that belt item. Taking off the belt therefore also counts as taking off the armor.
        boolean wearing = !beltStack.isEmpty()
            && KrcCompat.isBelt(beltStack.getItem())
            && ArmorService.isWearingFullArmor(player, beltStack.getItem());
        Boolean wasArmorWorn = lastArmorWorn.get(id);
        // Transitions work as follows. True to false captures by the current form. Null or false
        // to true gives the current form's weapon. Every other case does nothing, including an
        // unchanged state or a first check without the armor.
        if (wasArmorWorn != null && wasArmorWorn && !wearing) {
            // 刚脱下盔甲：按当前形态捕获武器
            String leaveForm = currentFormId(player, beltStack);
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(beltStack), leaveForm);
        } else if (wearing && (wasArmorWorn == null || !wasArmorWorn)) {
            // 首次检查或重新穿上：还原当前形态的武器
            String curForm = currentFormId(player, beltStack);
            WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(beltStack), curForm);
        }
        // Stored on every processed tick, so the next comparison sees this tick's state.
        lastArmorWorn.put(id, wearing);

        // 按配置间隔移除形态锁效果
        if (player.tickCount % HenshinConfig.getRemoveFormLockClearIntervalTicks() == 0
                && HenshinConfig.isRemoveFormLockEnabled()
                && !beltStack.isEmpty() && KrcCompat.isBelt(beltStack.getItem())) {
            KrcCompat.removeFormLock(player);
        }
    }

    /**
     * 佩戴腰带时阻止形态锁/超时效果；启用飞行替换时把飞行效果替换为滑翔效果。
     * <p>防递归：replacingFlight 为 true 时跳过替换，防止 addEffect 再次触发替换。</p>
     */
    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        // Any Player is checked here, not only server players as in the tick handler.
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // Form lock and timeout effects are refused only while the setting is on and a belt is in
        // the feet slot.
        if (HenshinConfig.isRemoveFormLockEnabled()
                && !belt.isEmpty() && KrcCompat.isBelt(belt.getItem())
                && KrcCompat.isFormLockOrTimeout(event.getEffectInstance())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
        // The flight branch does not depend on a belt. With replacement enabled, every flying
        // effect is refused, and a glide effect is added with the same duration, amplifier and
        // ambient, visible and icon flags. For example, flight for 200 ticks at amplifier 1
        // becomes glide for 200 ticks at amplifier 1. If getGlideEffect returns null, the flight
        // effect is simply not applied.
        if (!replacingFlight && FlightReplaceConfig.isEnabled()
                && KrcCompat.isFlyingEffect(event.getEffectInstance())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            // 以相同参数改挂滑翔效果
            Holder<MobEffect> glideHolder = KrcCompat.getGlideEffect();
            if (glideHolder != null) {
                MobEffectInstance original = event.getEffectInstance();
                // Set just before addEffect and cleared in finally, so that an Applicable event
                // raised during addEffect skips this branch.
                replacingFlight = true;
                try {
                    player.addEffect(new MobEffectInstance(
                        glideHolder,
                        original.getDuration(),
                        original.getAmplifier(),
                        original.isAmbient(),
                        original.isVisible(),
                        original.showIcon()
                    ));
                } finally {
                    replacingFlight = false;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Level level = event.getLevel();
        // Only the logical server handles the click.
        if (level.isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!KrcCompat.ensureInit()) return;

        ItemStack stack = event.getItemStack();
        // The guards require a form-change item in hand, a belt in the feet slot and an item
        // compatible with that belt. Any miss returns before the event is cancelled, so normal
        // item use goes on.
        if (stack.isEmpty() || !KrcCompat.isFormChangeItem(stack.getItem())) return;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return;
        if (!KrcCompat.isCompatibleForm(stack.getItem(), belt.getItem())) return;

        ResourceLocation stackKey = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (stackKey == null) return;
        String formItemId = stackKey.toString();

        // This is the same feet stack checked above. Its form slot is read before and after use()
        // so the two can be compared.
        ItemStack snapBelt = player.getItemBySlot(EquipmentSlot.FEET);
        int formSlot = KrcCompat.getFormSlot(stack.getItem());
        // form item in the slot before use(), compared afterwards to decide whether the weapon changes
        String snapItemId = KrcCompat.getFormItemId(snapBelt, formSlot);

        // Cancelling stops the normal use handling. The item's own use() is called by hand below,
        // between the two form-slot reads.
        event.setCanceled(true);

        // When enabled, the form lock is cleared both before use() and again after the new form is
        // recorded.
        if (HenshinConfig.isRemoveFormLockEnabled()) KrcCompat.removeFormLock(player);

        // run the item's own use logic
        try {
            stack.use(event.getLevel(), player, event.getHand());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Failed to execute KRC native form item use for {}: {}", formItemId, t.toString());
        }

        // form item actually in the slot after use(); falls back to the clicked item
        String snapItemIdAfter = KrcCompat.getFormItemId(snapBelt, formSlot);
        if (snapItemIdAfter == null) snapItemIdAfter = formItemId;
        // isNewRemember is computed before rememberForm writes. It is true if the clicked item was
        // not remembered, or if use() left a different, unremembered item in the slot. Example:
        // clicking a remembered item A that leaves an unremembered B in the slot gives true, and
        // the message names B.
        boolean isNewRemember = !HenshinConfig.rememberedForms(player.getUUID()).contains(formItemId)
                || (!snapItemIdAfter.equals(formItemId) && !HenshinConfig.rememberedForms(player.getUUID()).contains(snapItemIdAfter));
        // remember both the clicked item and the resulting form item
        HenshinConfig.rememberForm(player.getUUID(), formItemId);
        if (!snapItemIdAfter.equals(formItemId)) HenshinConfig.rememberForm(player.getUUID(), snapItemIdAfter);
        // The serial keys the last-form record and the weapon store to this particular belt stack.
        String beltId = KrcCompat.ensureBeltSerial(snapBelt);
        // The stored last form is the slot's item after use(), which may differ from the clicked
        // item.
        HenshinConfig.setLastForm(player.getUUID(), beltId, snapItemIdAfter);
        if (HenshinConfig.isRemoveFormLockEnabled()) KrcCompat.removeFormLock(player);

        // give the form weapon only if the slot's form item changed
        if (snapItemId == null || !snapItemId.equals(snapItemIdAfter)) {
            WeaponService.giveFormWeapon(player, beltId, snapItemIdAfter);
        }

        if (isNewRemember) {
            Component name = formName(snapItemIdAfter);
            player.sendSystemMessage(Component.translatable("message.generic_henshin.remembered", name));
        }

        // The list is re-sent on every handled click, because remembered forms or the current form
        // may have changed.
        sendFormList(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // With no belt worn, sendFormList sends an empty list, so the client gets a list on every
        // login.
        if (event.getEntity() instanceof ServerPlayer player) {
            sendFormList(player);
            // sync the player's kick mode to the client
            PacketDistributor.sendToPlayer(player, new KickModeSyncPacket(HenshinConfig.kickMode(player.getUUID())));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            UUID id = sp.getUUID();
            // Logout drops this player's data in config, in weapons and in the four local maps. At
            // the next login, onPlayerTick therefore treats the first check as a belt change, and
            // gives the weapon if full armor is worn.
            HenshinConfig.clearPlayer(id);
            WeaponService.clearPlayer(id);
            lastArmorWorn.remove(id);
            lastBeltKey.remove(id);
            lastBeltSerial.remove(id);
            lastSwitchTick.remove(id);
            // The four restoreMainHand calls run before any controller's clear call.
            DecadeHenshinController.restoreMainHand(sp);
            BladeHenshinController.restoreMainHand(sp);
            FaizHenshinController.restoreMainHand(sp);
            KabutoHenshinController.restoreMainHand(sp);
            KuugaHenshinController.clear(id);
            IchigoHenshinController.clear(id);
            ZioHenshinController.clear(id);
            ZioKickController.clear(id);
            AgitoHenshinController.clear(id);
            DecadeHenshinController.clear(id);
            BladeHenshinController.clear(id);
            FaizHenshinController.clear(id);
            KabutoHenshinController.clear(id);
            RyukiHenshinController.clear(id);
            DecadeKickController.clear(id);
            MightyCombatService.clear(id);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Death resets controller state and restores main hands as logout does, but keeps config,
        // weapon data and this class's tracking maps. Any failure is logged as a warning instead
        // of propagating.
        try {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            UUID id = sp.getUUID();
            DecadeHenshinController.restoreMainHand(sp);
            BladeHenshinController.restoreMainHand(sp);
            FaizHenshinController.restoreMainHand(sp);
            KabutoHenshinController.restoreMainHand(sp);
            KuugaHenshinController.clear(id);
            IchigoHenshinController.clear(id);
            ZioHenshinController.clear(id);
            ZioKickController.clear(id);
            AgitoHenshinController.clear(id);
            DecadeHenshinController.clear(id);
            BladeHenshinController.clear(id);
            FaizHenshinController.clear(id);
            KabutoHenshinController.clear(id);
            RyukiHenshinController.clear(id);
            DecadeKickController.clear(id);
            MightyCombatService.clear(id);
            // 死亡时立即向同维度所有玩家下发停止动画包
            if (sp.level() instanceof ServerLevel sl) {
                PacketDistributor.sendToPlayersInDimension(sl, new StopPlayerAnimationPacket(sp.getId()));
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("HenshinService death cleanup failed: {}", t.toString());
        }
    }

    // =============================
    // Transform & Form Switch
    // =============================

    /**
     * 变身操作：
     * <ul>
     *   <li>腰带已用过 → 切换盔甲（已穿 → 收回，否则 → 从背包装备）</li>
     *   <li>腰带未用过 → 触发变身控制器；无控制器激活时召唤盔甲、写入默认形态并给予武器</li>
     * </ul>
     */
    public static Component transform(ServerPlayer player) {
        // Returns null, with no message, while PenaltyService reports the equipment lock.
        if (PenaltyService.isEquipLocked(player)) return null;  // 惩戒锁装期间不处理

        if (!KrcCompat.ensureInit()) {
            return Component.translatable("message.generic_henshin.no_krc");
        }
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        // The serial is ensured before branching, so both paths pass the same key to the weapon
        // calls.
        String beltId = KrcCompat.ensureBeltSerial(belt);
        // The used flag separates the first transformation from later armor toggles. In this class
        // it is set only by markBeltUsed at the end of the summon path.
        boolean beltUsed = KrcCompat.isBeltUsed(belt);
        if (beltUsed) {
            // 腰带已用 → 切换盔甲：已佩戴 → 收回，否则 → 装备
            return toggleArmor(player, belt);
        }

        // Each controller gets its chance first, with isInitial true. If any controller reports
        // active afterwards, the method returns without summoning and leaves armor and weapons to
        // that controller.
        playHenshinIfNeeded(player, true);
        // an active controller handles the transformation itself
        UUID uuid = player.getUUID();
        boolean kamenActive = KuugaHenshinController.isActive(uuid)
            || IchigoHenshinController.isActive(uuid)
            || ZioHenshinController.isActive(uuid)
            || AgitoHenshinController.isActive(player.getUUID())
            || DecadeHenshinController.isActive(player.getUUID())
            || BladeHenshinController.isActive(player.getUUID())
            || FaizHenshinController.isActive(player.getUUID())
            || KabutoHenshinController.isActive(player.getUUID())
            || RyukiHenshinController.isActive(player.getUUID());
        if (kamenActive) return null;

        // The form is read before armor is summoned and before the default form is written to the
        // slot. The weapon below therefore follows the stored last form or the belt's first base
        // form.
        String formId = currentFormId(player, belt);
        // A summon error returns at once with the belt still unmarked, so the next call takes this
        // first-transformation path again.
        Component summonErr = ArmorService.summonArmor(player, belt.getItem());
        if (summonErr != null) return summonErr;

        // write the belt's default form item into its form slot
        try {
            String defaultFormId = defaultFormItemId(player, belt);
            if (defaultFormId != null) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(defaultFormId));
                // Only a form-change item is written, into the slot that the item reports for
                // itself.
                if (item != null && KrcCompat.isFormChangeItem(item)) {
                    int slot = KrcCompat.getFormSlot(item);
                    KrcCompat.setFormItem(belt, item, slot);
                    KrcCompat.setUpdateForm(belt);
                    if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                        GenericHenshinMod.LOGGER.debug("HenshinService: 形态槽已写入 form={} slot={}", defaultFormId, slot);
                    }
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("HenshinService: setFormItem on transform failed: {}", t.toString());
        }

        // Marking happens only after a successful summon, so later calls to transform go to
        // toggleArmor.
        KrcCompat.markBeltUsed(belt);
        WeaponService.giveFormWeapon(player, beltId, formId);
        // 变身后可能播放惩戒台词
        PenaltyService.maybePlayTransformLine(player);
        return null;
    }

    /**
     * 腰带已用后的变身操作：已穿全套盔甲 → 收回到背包并捕获武器；
     * 否则在无控制器激活时从背包装备盔甲并给予武器。
     */
    private static Component toggleArmor(ServerPlayer player, ItemStack belt) {
        if (PenaltyService.isEquipLocked(player)) return null;  // 惩戒锁装期间不处理

        // With full armor worn, the armor goes back to the inventory and the current form's weapon
        // is captured. No controller is consulted on this path.
        if (ArmorService.isWearingFullArmor(player, belt.getItem())) {
            ArmorService.unequipArmorToInventory(player, belt.getItem());
            // 收回盔甲时捕获当前形态的武器
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(belt), currentFormId(player, belt));
            return null;
        }
        // an active controller handles the transformation itself
        playHenshinIfNeeded(player, false);
        UUID uuid = player.getUUID();
        boolean kamenActive = IchigoHenshinController.isActive(uuid)
            || ZioHenshinController.isActive(uuid)
            || KuugaHenshinController.isActive(uuid)
            || AgitoHenshinController.isActive(player.getUUID())
            || DecadeHenshinController.isActive(player.getUUID())
            || BladeHenshinController.isActive(player.getUUID())
            || FaizHenshinController.isActive(player.getUUID())
            || KabutoHenshinController.isActive(player.getUUID())
            || RyukiHenshinController.isActive(player.getUUID());
        if (kamenActive) return null;
        // Armor comes from the inventory rather than from summonArmor. An error is returned before
        // any weapon is given.
        Component summonErr = ArmorService.equipFromInventory(player, belt.getItem());
        if (summonErr != null) return summonErr;
        // The belt slot is not rewritten on this path, so the form is the stored last form or the
        // first base form.
        String newFormId = currentFormId(player, belt);
        WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(belt), newFormId);
        // 穿甲后可能播放惩戒台词
        PenaltyService.maybePlayTransformLine(player);
        return null;
    }

    /**
     * 切换形态：写入腰带形态槽并保存/恢复武器。
     */
    public static Component switchToForm(ServerPlayer player, ItemStack belt, String targetFormId) {
        // No cooldown check happens here. cycleForm and handleSwitchRequest check it first, and
        // this method only stamps the time.
        if (PenaltyService.isEquipLocked(player)) return null;  // 惩戒锁装期间不处理
        // A null or empty target returns null without switching, the same value that signals
        // success.
        if (targetFormId == null || targetFormId.isEmpty()) return null;
        Item formItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(targetFormId));
        if (formItem == null || !KrcCompat.isFormChangeItem(formItem)) {
            GenericHenshinMod.LOGGER.warn("Cannot switch: form item not found/valid: {}", targetFormId);
            return Component.translatable("message.generic_henshin.no_forms");
        }

        // record old form for weapon swapping (read before summonArmor)
        String oldFormId = currentFormId(player, belt);

        // summonArmor runs before the slot is rewritten, so an error leaves the slot, the weapons
        // and the last form unchanged.
        Component summonErr = ArmorService.summonArmor(player, belt.getItem());
        if (summonErr != null) return summonErr;
        // The slot index comes from the target item, so a form item replaces only its own slot.
        KrcCompat.setFormItem(belt, formItem, KrcCompat.getFormSlot(formItem));
        KrcCompat.setUpdateForm(belt);
        KrcCompat.removeFormLock(player);

        // Weapons move from the old form to the target form under the belt serial. oldFormId was
        // read before anything changed.
        WeaponService.swapWeaponsForForm(player, KrcCompat.ensureBeltSerial(belt), oldFormId, targetFormId);
        // remember the current form for this belt
        HenshinConfig.setLastForm(player.getUUID(), KrcCompat.ensureBeltSerial(belt), targetFormId);
        // form switch cooldown stamp
        lastSwitchTick.put(player.getUUID(), player.level().getGameTime());
        // form list and current form changed, re-send to the client
        sendFormList(player);
        return null;
    }

    /**
     * 循环切换到下一个可用形态。
     */
    public static Component cycleForm(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return Component.translatable("message.generic_henshin.no_belt");
        // 切换冷却检查
        Component cdDeny = switchCooldownCheck(player);
        if (cdDeny != null) return cdDeny;
        // remove the form lock before cycling
        KrcCompat.removeFormLock(player);
        List<String> forms = availableForms(player, belt);
        if (forms.isEmpty()) return Component.translatable("message.generic_henshin.no_forms");
        String current = currentFormId(player, belt);
        // With forms [A, B, C], a current form of C at index 2 gives (2 + 1) % 3 = 0, so the next
        // form is A. A current form not in the list is treated as index 0 and gives B. A single
        // form gives (0 + 1) % 1 = 0, which is the same form again.
        int idx = forms.indexOf(current);
        if (idx < 0) idx = 0;
        String nextId = forms.get((idx + 1) % forms.size());
        return switchToForm(player, belt, nextId);
    }

    /**
     * send available forms and current form id to client (for form selection UI interface).
     */
    public static void sendFormList(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) return;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            // With no belt worn, an empty list and a null current form are sent.
            PacketDistributor.sendToPlayer(player, new FormListSyncPacket(new ArrayList<>(), null));
            return;
        }
        List<String> forms = availableForms(player, belt);
        // The current form can be null when there is no valid last form and no base form.
        String currentFormId = currentFormId(player, belt);
        PacketDistributor.sendToPlayer(player, new FormListSyncPacket(forms, currentFormId));
    }

    /**
     * Client request to switch to a specified form, re-verify and execute switch on the server side, return result.
     */
    public static void handleSwitchRequest(ServerPlayer player, String targetFormId) {
        // A failed init or a missing belt returns without any reply packet. Only the checks below
        // send a result.
        if (!KrcCompat.ensureInit()) return;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            return;
        }
        List<String> available = availableForms(player, belt);
        // The target is checked against the server's own list for this belt, so an id the belt
        // does not offer fails before anything is touched.
        if (!available.contains(targetFormId)) {
            PacketDistributor.sendToPlayer(player, new FormSwitchResultPacket(false, "切换失败，保持原状"));
            return;
        }
        // The switch cooldown holds here as in cycleForm; a denied switch reports failure.
        Component result = switchCooldownCheck(player);
        // A cooldown denial and a switch error both send failure with the same fixed text. Success
        // sends true with an empty message.
        if (result == null) result = switchToForm(player, belt, targetFormId);
        if (result == null) {
            PacketDistributor.sendToPlayer(player, new FormSwitchResultPacket(true, ""));
        } else {
            PacketDistributor.sendToPlayer(player, new FormSwitchResultPacket(false, "切换失败，保持原状"));
        }
    }

    /**
     * returns the item id of the belt's default form item, or null if it has none.
     */
    private static String defaultFormItemId(ServerPlayer player, ItemStack belt) {
        try {
            Item item = KrcCompat.getDefaultFormItem(belt);
            // Air counts as having no default form, and any exception also yields null.
            if (item == null || item == Items.AIR) return null;
            var key = BuiltInRegistries.ITEM.getKey(item);
            return key == null ? null : key.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** form switch cooldown from config. returns deny component, or null when allowed. */
    private static Component switchCooldownCheck(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = lastSwitchTick.get(player.getUUID());
        long cd = HenshinConfig.getSwitchCooldownTicks();
        // Example: with a cooldown of 40 and a last switch at 100, time 130 gives a gap of 30,
        // below 40, so the switch is denied. At 140 it is allowed. A player with no recorded
        // switch is always allowed.
        if (last != null && now - last < cd) {
            return Component.translatable("message.generic_henshin.switch_cooldown");
        }
        return null;
    }

    /** save the weapons currently held as the current form's weapons. */
    public static Component saveWeapons(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return Component.translatable("message.generic_henshin.no_belt");
        String formId = currentFormId(player, belt);
        // The returned string selects the message. CLEARED_MARK means the form's weapons were
        // cleared, an empty string means nothing was held, and any other value is shown in the
        // saved message.
        String saved = WeaponService.saveCurrentFormWeapons(player, KrcCompat.ensureBeltSerial(belt), formId);
        if (WeaponService.CLEARED_MARK.equals(saved)) {
            return Component.translatable("message.generic_henshin.weapon_cleared", formName(formId));
        }
        if (saved.isEmpty()) {
            return Component.translatable("message.generic_henshin.no_weapon_held");
        }
        return Component.translatable("message.generic_henshin.weapon_saved",
            formName(formId), saved);
    }

    /** list the belt's available forms, or all remembered forms when no belt is worn. */
    public static Component listForms(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        List<String> forms;
        if (!belt.isEmpty() && KrcCompat.isBelt(belt.getItem())) {
            // With a belt the list is filtered for that belt. Without one, every remembered form
            // is listed unfiltered.
            forms = availableForms(player, belt);
        } else {
            forms = new ArrayList<>(HenshinConfig.rememberedForms(player.getUUID()));
        }
        if (forms.isEmpty()) return Component.translatable("message.generic_henshin.no_forms");
        MutableComponent header = Component.translatable("message.generic_henshin.form_list_header", forms.size());
        for (String id : forms) {
            // Each pass copies the component built so far and appends a newline and one entry, so
            // entries follow the list order under a header showing the count.
            header = header.copy().append("\n").append(Component.translatable("message.generic_henshin.form_list_entry", formName(id)));
        }
        return header;
    }

    /** returns form item ids available on this belt (belt base forms first, then compatible remembered forms). */
    private static List<String> availableForms(ServerPlayer player, ItemStack belt) {
        // LinkedHashSet keeps insertion order and drops duplicates. A remembered form that is also
        // a base form appears once, at its base-form position.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // 1) belt base forms
        if (!(belt.getItem() instanceof AirItem)) {
            for (Object id : KrcCompat.getBeltBaseFormIds(belt.getItem())) out.add((String) id);
        }
        // 2) remembered forms compatible with this belt
        var rememberedList = HenshinConfig.rememberedForms(player.getUUID());
        for (String id : rememberedList) {
            if (id != null && !id.isEmpty()) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
                // Remembered forms are kept only if compatible with this belt's item, so forms
                // remembered from other belts are left out.
                if (item != null && KrcCompat.isCompatibleForm(item, belt.getItem())) out.add(id);
            }
        }
        return new ArrayList<>(out);
    }

    /** current form of the belt: the stored last form if valid, otherwise the belt's first base form. */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // The last form is looked up per player and per belt serial, so two belts used by the same
        // player keep separate current forms.
        String kept = HenshinConfig.lastForm(player.getUUID(), KrcCompat.ensureBeltSerial(belt));
        if (kept != null) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(kept));
            // A stored id is used only while it resolves to a form-change item. Otherwise the
            // first base form is used, and null is returned when there is none.
            if (item != null && KrcCompat.isFormChangeItem(item)) return kept;
        }
        List<String> baseForms = belt.getItem() instanceof AirItem
                ? Collections.emptyList()
                : KrcCompat.getBeltBaseFormIds(belt.getItem());
        if (!baseForms.isEmpty()) return baseForms.get(0);
        return null;
    }

    /** return translated name of formitem. */
    private static Component formName(String formId) {
        // A null id shows "?". Otherwise the name comes from the item's translation key.
        if (formId == null) return Component.literal("?");
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
        return item != null ?
            Component.translatable(item.getDescriptionId())
            : Component.literal(formId);
    }

    /** let every henshin controller try its transformation; failures are logged and skipped. */
    private static void playHenshinIfNeeded(ServerPlayer player, boolean isInitial) {
        // Each controller runs inside its own try, in this fixed order, so one failure is logged
        // and the remaining controllers still run.
        try { IchigoHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(ichigo) failed: {}", t.toString()); }
        try { ZioHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(zio) failed: {}", t.toString()); }
        try { KuugaHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kuuga) failed: {}", t.toString()); }
        try { AgitoHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(agito) failed: {}", t.toString()); }
        try { DecadeHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(decade) failed: {}", t.toString()); }
        try { BladeHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(blade) failed: {}", t.toString()); }
        try { FaizHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(faiz) failed: {}", t.toString()); }
        try { KabutoHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kabuto) failed: {}", t.toString()); }
        try { RyukiHenshinController.tryHenshin(player, isInitial); }
        catch (Throwable t) { GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(ryuki) failed: {}", t.toString()); }
    }
}
