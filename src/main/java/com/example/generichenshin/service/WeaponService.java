/*
 * Manages the weapons tied to each player's belt and form. On a form change it takes back every
 * weapon the current belt summoned and stores each one under its own form. It then gives out the
 * target form's stored weapon, followed by the weapons mapped to that form in HenshinConfig, and
 * skips any marked broken. Stored weapons exist twice: as copies in memory keyed by player and
 * then "belt|form", and as compressed, Base64-encoded NBT in the config keyed by
 * "player|belt|form", so loading can fall back to the config in a later session. A per-player set
 * of slot indices records where weapons were placed, and the destroy handler marks broken weapons
 * per belt.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;

public final class WeaponService {
    /**
     * Per player, maps "beltSerial|formId" to a copy of the stored weapon. Inner maps are created
     * lazily by computeIfAbsent, including on the read in loadStoredWeapon and in clearFormWeapon.
     */
    private static final Map<UUID, Map<String, ItemStack>> formWeaponStacks = new ConcurrentHashMap<>();
    /**
     * Per player, the inventory slot indices where placeWeapon put summoned weapons. It is only a
     * hint: rememberAndRemoveAllSummoned empties it as it visits each slot and then scans the
     * whole inventory anyway.
     */
    private static final Map<UUID, Set<Integer>> summonedSlotCache = new ConcurrentHashMap<>();

    /** 「已清空」标记：saveCurrentFormWeapons 没有可保存的武器时返回 */
    public static final String CLEARED_MARK = "__CLEARED__";

    /**
     * Holds static members only.
     */
    private WeaponService() {}

    /**
     * 判定该物品是不是「该腰带、该形态」召唤出来的武器。
     * 形态标记或腰带标记缺失时视为匹配。
     */
    private static boolean isFormWeapon(ItemStack stack, String beltSerial, String formId) {
        if (!KrcCompat.isSummonedWeapon(stack)) return false;
        String sf = KrcCompat.getSummonedFormId(stack);
        // If the stack carries a form mark, formId must be non-null here. Example: a stack marked
        // form "A" with no belt mark fails for formId "B" and passes for "A" with any belt.
        if (sf != null && !formId.equals(sf)) return false;
        String sb = KrcCompat.getSummonedBeltSerial(stack);
        // Compared from the mark's side, as saveCurrentFormWeapons may pass a null belt.
        return sb == null || sb.equals(beltSerial);
    }

    /**
     * 该物品是否「当前腰带」召唤出来的：有召唤标记，且腰带一致（无腰带标记也算）。
     */
    private static boolean isCurrentBeltSummoned(ItemStack stack, String beltSerial) {
        if (!KrcCompat.isSummonedWeapon(stack)) return false;
        String sb = KrcCompat.getSummonedBeltSerial(stack);
        // beltSerial must be non-null whenever the stack has a belt mark. giveFormWeapon and
        // captureWeapon return on a null belt before reaching here through
        // rememberAndRemoveAllSummoned.
        return sb == null || beltSerial.equals(sb);
    }

    public static void swapWeaponsForForm(ServerPlayer player,
                                           String beltSerial,
                                           String revertedFormId,
                                           String targetFormId) {
        // A null reverted form never counts as the same form, so the weapon is always given then.
        // The weapon is skipped only when both ids are equal and non-null.
        boolean sameForm = revertedFormId != null && revertedFormId.equals(targetFormId);
        if (sameForm) return;
        giveFormWeapon(player, beltSerial, targetFormId);
    }

    public static void giveFormWeapon(ServerPlayer player,
                                       String beltSerial,
                                       String formId) {
        // Both values go into storage keys and into isCurrentBeltSummoned, so nothing runs without
        // them.
        if (beltSerial == null || formId == null) return;

        // 1) 先把当前腰带的所有召唤武器收起来（主副手 + 背包缓存）
        rememberAndRemoveAllSummoned(player, beltSerial);

        // 2) ---- 先前为该腰带该形态存下的武器 ----
        Set<String> excludeIds = new HashSet<>();
        // This is a copy from memory, or a stack rebuilt from config NBT, or null.
        ItemStack weapon = loadStoredWeapon(player, beltSerial, formId);
        // 损坏的不再召唤
        if (weapon != null && !weapon.isEmpty()
                && !HenshinConfig.isWeaponBroken(beltSerial, BuiltInRegistries.ITEM.getKey(weapon.getItem()).toString())) {
            // 没打召唤标记的补上，否则下次收不回来
            if (!KrcCompat.isSummonedWeapon(weapon)) KrcCompat.markSummoned(weapon, formId, beltSerial);
            // Recording the item id makes step 4 skip the mapped entry for the same item, so the
            // restored weapon is not handed out a second time as a fresh copy.
            excludeIds.add(BuiltInRegistries.ITEM.getKey(weapon.getItem()).toString());
            placeWeapon(player, weapon);
        }

        // 3) ---- 主手是无召唤标记的同款武器，且映射里这款已损坏 → 视为新同款替换，重新绑定 ----
        ItemStack mainHand = player.getMainHandItem();
        // This runs only when step 2 restored nothing. Example: the mapping for the form lists
        // "x:sword", this belt has "x:sword" marked broken, and the player holds an unmarked
        // x:sword. That sword is marked, stored, and has its broken flag cleared, and step 4 then
        // skips it through excludeIds.
        if (excludeIds.isEmpty() && !mainHand.isEmpty() && !KrcCompat.isSummonedWeapon(mainHand)) {
            String mainId = BuiltInRegistries.ITEM.getKey(mainHand.getItem()).toString();
            List<String> mapping = HenshinConfig.weaponMappings().get(formId);
            if (mapping != null && mapping.contains(mainId) && HenshinConfig.isWeaponBroken(beltSerial, mainId)) {
                KrcCompat.markSummoned(mainHand, formId, beltSerial);
                excludeIds.add(mainId);
                storeWeapon(player, beltSerial, formId, mainHand);
                HenshinConfig.clearWeaponBroken(beltSerial, mainId);
                GenericHenshinMod.LOGGER.info(
                        "WeaponBind: {} 腰带 {} 的损坏武器 {} 已被新同款替换并重新绑定，下次正常召唤",
                        player.getName().getString(), beltSerial, mainId);
            }
        }

        // 4) ---- 配置映射里的武器 ----
        List<String> weaponIds = HenshinConfig.weaponMappings().get(formId);
        if (weaponIds != null) {
            for (String weaponId : weaponIds) {
                // 已经发过的跳过
                if (excludeIds.contains(weaponId)) continue;
                // 损坏的不再召唤
                if (HenshinConfig.isWeaponBroken(beltSerial, weaponId)) continue;
                // Each mapped id creates a fresh stack. Ids that are unknown or malformed are
                // logged inside summonWeapon and do not stop the loop.
                summonWeapon(player, weaponId, formId, beltSerial);
            }
        }
    }

    /** 武器耐久耗尽事件：召唤出来的武器被用坏时，记下该腰带的这款武器已损坏，下次不再召唤 */
    @SubscribeEvent
    public static void onWeaponDestroy(PlayerDestroyItemEvent event) {
        // Only server-side players are tracked. Any other entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        try {
            ItemStack broken = event.getOriginal();
            if (!KrcCompat.isSummonedWeapon(broken)) return;
            String beltSerial = KrcCompat.getSummonedBeltSerial(broken);
            // The broken list is kept per belt, so a summoned weapon with no belt mark cannot be
            // recorded.
            if (beltSerial == null) return;
            String brokenWeaponId = BuiltInRegistries.ITEM.getKey(broken.getItem()).toString();
            HenshinConfig.markWeaponBroken(beltSerial, brokenWeaponId);
            GenericHenshinMod.LOGGER.info(
                    "WeaponBroken: {} 腰带 {} 的召唤武器 {} 耐久耗尽，该腰带下次不再召唤",
                    player.getName().getString(), beltSerial, brokenWeaponId);
        } catch (Throwable t) {
            // Every failure is caught and logged at debug level, so a bad stack never breaks the
            // destroy event.
            GenericHenshinMod.LOGGER.debug(
                    "WeaponBroken check failed: {}", t.toString());
        }
    }

    /**
     * 收起并存档当前腰带召唤出来的所有武器。
     */
    public static void captureWeapon(ServerPlayer player, String beltSerial, String formId) {
        // With a null belt nothing is collected or stored.
        if (beltSerial == null) return;
        rememberAndRemoveAllSummoned(player, beltSerial);
    }

    /** 清掉当前腰带的所有召唤武器（主手 + 副手 + 背包缓存），并按各自形态存档 */
    private static void rememberAndRemoveAllSummoned(ServerPlayer player, String beltSerial) {
        List<ItemStack> removedStacks = new ArrayList<>();
        Inventory inv = player.getInventory();

        // Cached slots are checked first. Every visited index leaves the set whether or not it
        // still holds a weapon, and indices outside the container are dropped as stale.
        Set<Integer> cached = summonedSlotCache.get(player.getUUID());
        if (cached != null) {
            // The loop walks a copy because the set is changed while it is being walked.
            for (int slot : new ArrayList<>(cached)) {
                if (slot < 0 || slot >= inv.getContainerSize()) {
                    cached.remove(slot); continue;
                }
                ItemStack s = inv.getItem(slot);
                if (isCurrentBeltSummoned(s, beltSerial)) {
                    removedStacks.add(s);
                    inv.setItem(slot, ItemStack.EMPTY);
                }
                cached.remove(slot);
            }
            if (cached.isEmpty()) summonedSlotCache.remove(player.getUUID());
        }

        // The full scan also finds weapons the player moved away from their recorded slot.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isCurrentBeltSummoned(s, beltSerial)) {
                removedStacks.add(s);
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // The hands are checked after every slot has been cleared.
        ItemStack main = player.getMainHandItem();
        if (isCurrentBeltSummoned(main, beltSerial)) {
            removedStacks.add(main);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        ItemStack off = player.getOffhandItem();
        if (isCurrentBeltSummoned(off, beltSerial)) {
            removedStacks.add(off);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }

        // Each stack is stored under its own form mark, so weapons of forms other than the current
        // one go back to their own entries. A stack with no form mark is removed without being
        // stored.
        for (ItemStack s : removedStacks) {
            String sf = KrcCompat.getSummonedFormId(s);
            if (sf != null) storeWeapon(player, beltSerial, sf, s);
        }
    }

    /** 把主副手里「非本腰带召唤」的物品移到物品栏 */
    private static void moveHandNonSummonedToInventory(ServerPlayer player, String beltSerial) {
        ItemStack main = player.getMainHandItem();
        if (!main.isEmpty() && !isCurrentBeltSummoned(main, beltSerial)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Inventory.add returns false when the item could not be fully added, and in that case
            // the stack is dropped at the player.
            if (!player.getInventory().add(main)) player.drop(main, false);
        }
        ItemStack off = player.getOffhandItem();
        if (!off.isEmpty() && !isCurrentBeltSummoned(off, beltSerial)) {
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(off)) player.drop(off, false);
        }
    }

    /** 把目标形态的召唤武器从主/副手 + 物品栏清掉（不动缓存） */
    private static void removeFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        // The slot cache is not touched here. Any stale indices are discarded on the next recall
        // pass.
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isFormWeapon(inv.getItem(i), beltSerial, formId)) inv.setItem(i, ItemStack.EMPTY);
        }
        if (isFormWeapon(player.getMainHandItem(),  beltSerial, formId))
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (isFormWeapon(player.getOffhandItem(), beltSerial, formId))
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    private static void placeWeapon(ServerPlayer player, ItemStack weapon) {
        // With an empty main hand the weapon goes there, and the selected hotbar index is recorded
        // as its slot.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            summonedSlotCache
                    .computeIfAbsent(player.getUUID(), k -> new HashSet<>())
                    .add(player.getInventory().selected);
        } else if (!player.getInventory().add(weapon)) {
            // The inventory is full, so the weapon is dropped and no slot is recorded.
            player.drop(weapon, false);
        } else {
            recordSummonedSlot(player, weapon);
        }
    }

    /** 扫物品栏找 identity 匹配的槽位并记入缓存 */
    private static void recordSummonedSlot(ServerPlayer player, ItemStack stack) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // This is an identity match on the exact stack instance. If no slot holds that
            // instance, nothing is recorded, and only the full scan in
            // rememberAndRemoveAllSummoned will find it.
            if (inv.getItem(i) == stack) {
                summonedSlotCache
                        .computeIfAbsent(player.getUUID(), k -> new HashSet<>())
                        .add(i);
                return;
            }
        }
    }

    private static void summonWeapon(ServerPlayer player, String weaponId,
                                     String formId, String beltSerial) {
        try {
            // A malformed id throws here and is handled by the catch below.
            ResourceLocation rl = ResourceLocation.parse(weaponId);
            Item item = BuiltInRegistries.ITEM.get(rl);
            // The registry returns its default item for unknown ids, so a match with the default
            // key's item is treated as unknown.
            if (item == null || item == BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getDefaultKey())) {
                GenericHenshinMod.LOGGER.warn("Unknown weapon id: {}", weaponId);
                return;
            }
            // The stack is created with a count of one and marked before placement, so recall can
            // find it later.
            ItemStack stack = new ItemStack(item);
            KrcCompat.markSummoned(stack, formId, beltSerial);
            placeWeapon(player, stack);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("summonWeapon failed for {}: {}", weaponId, t.toString());
        }
    }

    /**
     * 把当前手持武器存为该形态的武器（主手优先，其次副手），并回写 weaponMappings。
     * 没有可保存的武器时清空该形态的武器并返回 CLEARED_MARK，否则返回被保存武器的 id。
     */
    public static String saveCurrentFormWeapons(ServerPlayer player, String beltSerial, String formId) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();

        ItemStack pick = pickSaveable(main, beltSerial, formId);
        // The main hand takes priority, and the off hand is consulted only when the main hand
        // holds nothing saveable.
        boolean fromMain = (pick != null);
        if (pick == null) {
            pick = pickSaveable(off, beltSerial, formId);
        }
        // 无可保存的武器 → 清空本形态武器
        if (pick == null) {
            clearFormWeapon(player, beltSerial, formId);
            return CLEARED_MARK;
        }

        InteractionHand hand = fromMain
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        // 先拿出手中这把，再清掉本腰带本形态的其它召唤武器
        player.setItemInHand(hand, ItemStack.EMPTY);
        removeFormWeapon(player, beltSerial, formId);

        KrcCompat.markSummoned(pick, formId, beltSerial);
        player.setItemInHand(hand, pick);
        // With a null belt the stack is marked and returned to the hand but not stored, while the
        // mapping below is still rewritten.
        if (beltSerial != null) storeWeapon(player, beltSerial, formId, pick);

        // 记进映射，之后变身靠它
        String savedId = BuiltInRegistries.ITEM.getKey(pick.getItem()).toString();
        // The form's mapping is replaced by a single-entry list, so any other weapons previously
        // mapped to the form are dropped from it.
        List<String> ids = new ArrayList<>();
        ids.add(savedId);
        HenshinConfig.setWeaponMapping(formId, ids);
        return savedId;
    }

    /**
     * 决定这把手中物是否可保存，返回它或 null。
     * 空物品、以及带召唤标记但不属于本腰带本形态的武器都不保存。
     */
    private static ItemStack pickSaveable(ItemStack stack, String beltSerial, String formId) {
        if (stack == null || stack.isEmpty()) return null;
        // Example: an unmarked iron sword is saveable. One marked for another belt or form returns
        // null, and so does an empty hand.
        if (!KrcCompat.isSummonedWeapon(stack)) return stack;            // 无召唤标记
        if (isFormWeapon(stack, beltSerial, formId)) return stack;       // 本腰带本形态召唤的 → 放行
        return null; // 别的腰带或形态召唤的 → 不保存
    }

    /**
     * 清掉某形态的本腰带武器、内存与磁盘存档，并把该形态的映射置空。
     */
    private static void clearFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        // Guards both values, because they build the storage keys.
        if (beltSerial == null || formId == null) return;
        // This creates the player's inner map even when there is nothing to remove.
        formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>())
                .remove(beltSerial + "|" + formId);
        HenshinConfig.removeFormWeaponB64(key(player.getUUID(), beltSerial, formId));
        // Clearing the mapping means step 4 of giveFormWeapon summons nothing for this form until
        // a new save.
        HenshinConfig.setWeaponMapping(formId, null);
        removeFormWeapon(player, beltSerial, formId);
    }

    /**
     * Example: a player UUID with belt "b1" and form "f2" gives "<uuid>|b1|f2". The memory map
     * drops the player part because it is already keyed by UUID.
     */
    private static String key(UUID playerUuid, String beltSerial, String formId) {
        // 磁盘存档按「玩家+腰带+形态」区分
        return playerUuid + "|" + beltSerial + "|" + formId;
    }

    private static void storeWeapon(ServerPlayer player, String beltSerial, String formId, ItemStack stack) {
        // 内存缓存（会话内用）
        formWeaponStacks
                .computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>())
                .put(beltSerial + "|" + formId, stack.copy());

        // 持久化：把武器物品 NBT compressed+base64 存到配置
        try {
            // The cast to CompoundTag holds for a non-empty stack. Any failure, including an empty
            // stack, is caught below.
            CompoundTag tag = (CompoundTag) stack.save(player.registryAccess());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, bos);
            HenshinConfig.setFormWeaponB64(key(player.getUUID(), beltSerial, formId),
                    Base64.getEncoder().encodeToString(bos.toByteArray()));
        } catch (Throwable t) {
            // On failure the memory entry has already been updated, but the config keeps whatever
            // value it held before.
            GenericHenshinMod.LOGGER.warn("storeWeapon nbt failed for {}: {}", formId, t.toString());
        }
    }

    private static ItemStack loadStoredWeapon(ServerPlayer player, String beltSerial, String formId) {
        // 内存优先
        Map<String, ItemStack> map = formWeaponStacks.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        ItemStack m = map.get(beltSerial + "|" + formId);
        // A copy is returned so the placed weapon and the cached one never share an instance.
        if (m != null && !m.isEmpty()) return m.copy();

        // 内存没有，去配置读 NBT（跨会话持久）
        String b64 = HenshinConfig.getFormWeaponB64(key(player.getUUID(), beltSerial, formId));
        // No config entry means there is no stored weapon for this belt and form.
        if (b64 == null) return null;
        try {
            byte[] compressed = Base64.getDecoder().decode(b64);
            CompoundTag tag =
                    NbtIo.readCompressed(
                            new ByteArrayInputStream(compressed),
                            NbtAccounter.create(2L * 1024L * 1024L));
            // A tag that cannot be parsed yields EMPTY, which is reported as null.
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (stack.isEmpty()) return null;
            // The copy in memory lets later loads in the same session skip decoding.
            map.put(beltSerial + "|" + formId, stack.copy());   // 回填内存
            return stack;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("loadStoredWeapon failed for {}: {}", formId, t.toString());
            return null;
        }
    }

    public static void clearPlayer(UUID uuid) {
        // Only the in-memory state is dropped, and the config entries remain, so a later load for
        // this player reads them again.
        formWeaponStacks.remove(uuid);
        summonedSlotCache.remove(uuid);
    }

    /** 清空所有玩家的武器缓存 */
    public static void clearAll() {
        // This affects memory for every player. Persisted weapon NBT and broken flags in
        // HenshinConfig are left as they are.
        formWeaponStacks.clear();
        summonedSlotCache.clear();
    }
}
