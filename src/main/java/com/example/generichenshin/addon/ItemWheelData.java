/*
 * Stores, per world, the item stacks a player saved for each belt serial and form, plus per-item
 * cooldowns kept only in memory. Stacks are saved as compressed NBT encoded in Base64 inside one
 * JSON map in the world folder. setWorldDir must run before load or flush, since both do nothing
 * while the path is null. Edits call markDirty, and the server tick handler writes the file 40
 * ticks after the last edit, while server stopping forces a write.
 */
package com.example.generichenshin.addon;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 道具滚轮数据管理单例 — 独立管理玩家保存的道具 + 冷却。
 */
public final class ItemWheelData {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    /**
     * The TypeToken keeps the generic element type, so Gson builds SavedItemEntry lists instead of
     * plain maps.
     */
    private static final java.lang.reflect.Type MAP_TYPE =
            new TypeToken<Map<String, List<SavedItemEntry>>>() {}.getType();

    /** 玩家变身道具数据 */
    private static final Map<String, List<SavedItemEntry>> DATA = new ConcurrentHashMap<>();
    /** 玩家冷却数据 key = "uuid|beltSerial|formId|itemId" */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();

    private static Path dataPath;
    private static boolean dirty;
    /**
     * Countdown in server ticks until the delayed write; 0 means no write is pending.
     */
    private static int saveDelayTicks;

    private ItemWheelData() {}

    /** 初始化数据存储路径 */
    public static void setWorldDir(Path worldDir) {
        dataPath = worldDir.resolve("generic_henshin_item_wheel").resolve("items.json");
    }

    /** 从磁盘加载数据 */
    public static void load() {
        // Clearing first keeps entries from a previously loaded world out of this one; on a read
        // or parse failure the map stays empty.
        DATA.clear();
        if (dataPath == null || !Files.exists(dataPath)) return;
        try {
            String json = Files.readString(dataPath, StandardCharsets.UTF_8);
            Map<String, List<SavedItemEntry>> loaded = GSON.fromJson(json, MAP_TYPE);
            if (loaded != null) DATA.putAll(loaded);
        } catch (Exception e) {
            LOGGER.warn("Failed to load item wheel data: {}", e.toString());
        }
    }

    /** 立即写回磁盘 */
    public static synchronized void flush() {
        // dirty is cleared only after a successful write; after a failed one, the tick handler
        // waits for another markDirty, while server stopping tries again.
        if (!dirty || dataPath == null) return;
        try {
            Files.createDirectories(dataPath.getParent());
            Files.writeString(dataPath, GSON.toJson(DATA), StandardCharsets.UTF_8);
            dirty = false;
        } catch (IOException e) {
            LOGGER.warn("Failed to save item wheel data: {}", e.toString());
        }
    }

    public static void markDirty() {
        dirty = true;
        // Each call restarts the delay, so a burst of edits is written once, 40 ticks (2 seconds
        // at 20 ticks per second) after the last edit.
        saveDelayTicks = 40;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The decrement runs only while the counter is positive: after markDirty sets 40, the 40th
        // following tick brings it to 0 and flushes, and later ticks skip because it stays 0.
        if (saveDelayTicks > 0 && --saveDelayTicks <= 0 && dirty) flush();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        flush();
    }

    // ── 数据访问 ───────────────────────────────────────────────

    private static String key(ServerPlayer player, String beltSerial, String formId) {
        // Entries are grouped per player, belt and form; a "|" inside beltSerial or formId could
        // make two keys collide.
        return player.getUUID() + "|" + beltSerial + "|" + formId;
    }

    public static List<SavedItemEntry> getList(ServerPlayer player, String beltSerial, String formId) {
        // Reading also creates and keeps an empty list for a new key, which is then saved with the
        // map; the live list is returned, so callers that change it should synchronize on it as
        // addItem and removeItem do.
        return DATA.computeIfAbsent(key(player, beltSerial, formId), k -> new ArrayList<>());
    }

    public static boolean addItem(ServerPlayer player, String beltSerial, String formId, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (itemId == null || itemId.equals("minecraft:air")) return false;
        String b64 = toBase64(player, stack);
        if (b64 == null) return false;

        List<SavedItemEntry> list = getList(player, beltSerial, formId);
        synchronized (list) {
            // 去重：相同 itemId 覆盖
            for (int i = 0; i < list.size(); i++) {
                if (itemId.equals(list.get(i).itemId)) {
                    list.set(i, new SavedItemEntry(itemId, b64));
                    markDirty();
                    return true;
                }
            }
            // The capacity check comes after the duplicate scan, so replacing an item works even
            // on a full list; with the default limit of 18, a nineteenth distinct item is refused.
            if (list.size() >= ItemWheelConfig.getMaxSavedPerForm()) return false;
            list.add(new SavedItemEntry(itemId, b64));
        }
        markDirty();
        return true;
    }

    public static boolean removeItem(ServerPlayer player, String beltSerial, String formId, int index) {
        List<SavedItemEntry> list = getList(player, beltSerial, formId);
        synchronized (list) {
            // An out-of-range index returns false without marking the data dirty.
            if (index < 0 || index >= list.size()) return false;
            list.remove(index);
        }
        markDirty();
        return true;
    }

    public static ItemStack loadStack(ServerPlayer player, SavedItemEntry entry) {
        if (entry == null || entry.b64 == null) return ItemStack.EMPTY;
        try {
            byte[] bytes = Base64.getDecoder().decode(entry.b64);
            // The accounter caps the read tag at 2,097,152 bytes (2 MiB); larger or corrupt data
            // throws and yields an empty stack.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes),
                    NbtAccounter.create(2_097_152L));
            // Parsing needs the player's registry access to resolve ids inside the tag; a tag that
            // does not parse also gives an empty stack.
            return ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            LOGGER.warn("Failed to load saved item {}: {}", entry.itemId, e.toString());
            return ItemStack.EMPTY;
        }
    }

    private static String toBase64(ServerPlayer player, ItemStack stack) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // save returns a general tag that is cast to CompoundTag for writeCompressed; any
            // failure returns null, which addItem treats as a refusal.
            NbtIo.writeCompressed((CompoundTag) stack.save(player.registryAccess()), out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            LOGGER.warn("Failed to serialize item {}: {}", stack, e.toString());
            return null;
        }
    }

    // ── 冷却（按道具独立，基于游戏 gameTime） ─────────────────

    public static boolean isOnCooldown(ServerPlayer player, String beltSerial, String formId, String itemId) {
        Long endTime = COOLDOWNS.get(cooldownKey(player, beltSerial, formId, itemId));
        if (endTime == null) return false;
        // The item is blocked while game time is below the stored end: set at time 1000 with 200
        // ticks, the end is 1200 and the item is blocked through time 1199.
        return player.serverLevel().getGameTime() < endTime;
    }

    public static void setCooldown(ServerPlayer player, String beltSerial, String formId, String itemId) {
        // Stores an absolute end time and overwrites any earlier one for the same key, so a
        // changed configured cooldown affects only later calls.
        COOLDOWNS.put(cooldownKey(player, beltSerial, formId, itemId),
                player.serverLevel().getGameTime() + ItemWheelConfig.getCooldownTicks());
    }

    /** 将道具原版冷却剩余时间与配置冷却取最大值，作为 penalty_cooldown 效果时长。 */
    public static void applyCooldownEffect(ServerPlayer player, net.minecraft.world.item.Item item) {
        int ticks = ItemWheelConfig.getCooldownTicks();
        int itemCdRemain = 0;
        try {
            // Reads the player's item-cooldown tick counter and this item's entry through
            // reflection; if any field is missing or unreadable, the catch leaves the remaining
            // cooldown at 0.
            java.lang.reflect.Field tickField =
                    net.minecraft.world.item.ItemCooldowns.class.getDeclaredField("tickCount");
            tickField.setAccessible(true);
            int gameTick = ((Number) tickField.get(player.getCooldowns())).intValue();
            java.lang.reflect.Field mapField =
                    net.minecraft.world.item.ItemCooldowns.class.getDeclaredField("cooldowns");
            mapField.setAccessible(true);
            Object cd = ((java.util.Map<?, ?>) mapField.get(player.getCooldowns())).get(item);
            if (cd != null) {
                java.lang.reflect.Field endField = cd.getClass().getDeclaredField("endTime");
                endField.setAccessible(true);
                int endTime = ((Number) endField.get(cd)).intValue();
                itemCdRemain = Math.max(0, endTime - gameTick);
            }
        } catch (Throwable ignored) {}

        // With a configured 200 ticks and 300 ticks of item cooldown left, the effect lasts 300;
        // with no item cooldown it lasts 200.
        int duration = Math.max(ticks, itemCdRemain);
        net.minecraft.resources.ResourceLocation effId =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        GenericHenshinMod.MODID, "penalty_cooldown");
        java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect>> holder =
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(
                        net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries.MOB_EFFECT, effId));
        // If the effect is not registered, nothing is applied; otherwise it has amplifier 0, is
        // not ambient and shows its particles and icon.
        if (holder.isPresent()) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    holder.get(), duration, 0, false, true, true));
        }
    }

    private static String cooldownKey(ServerPlayer player, String beltSerial, String formId, String itemId) {
        return player.getUUID() + "|" + beltSerial + "|" + formId + "|" + itemId;
    }

    /** 清理玩家数据 */
    public static void clearPlayer(ServerPlayer player) {
        // The UUID plus "|" prefix matches this player's cooldowns across every belt, form and
        // item.
        String prefix = player.getUUID() + "|";
        // Saved items stay in DATA: the file is written from the whole map, so dropping them here
        // would erase them from disk at the next flush.
        COOLDOWNS.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
