/*
 * Keeps the item-wheel switch, the per-item cooldown and the per-form capacity as static settings
 * with defaults, read from a JSON file in the config directory. load parses the file, clamps the
 * numbers and then rewrites it through save, so a missing file is created with defaults and, after
 * a successful load, every key and its note are present.
 */
package com.example.generichenshin.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 道具滚轮配置 — 独立配置文件。
 */
public final class ItemWheelConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static boolean enabled = true;
    private static int cooldownTicks = 200;  // 10秒
    private static int maxSavedPerForm = 18;

    private ItemWheelConfig() {}

    public static boolean isEnabled() { return enabled; }
    public static int getCooldownTicks() { return cooldownTicks; }
    public static int getMaxSavedPerForm() { return maxSavedPerForm; }

    /** 从配置文件加载 */
    public static void load() {
        try {
            Path configPath = FMLPaths.CONFIGDIR.get()
                    .resolve("generic_henshin_item_wheel.json");
            if (Files.exists(configPath)) {
                String json = Files.readString(configPath, StandardCharsets.UTF_8);
                // Gson skips the "_comment" keys because ConfigData has no such fields, and keys
                // absent from the file keep the field initial values.
                ConfigData data = GSON.fromJson(json, ConfigData.class);
                if (data != null) {
                    enabled = data.enabled;
                    // Negative cooldowns become 0; maxSavedPerForm is clamped into 1 to 54, so 100
                    // gives 54 and 0 gives 1.
                    cooldownTicks = Math.max(0, data.cooldownTicks);
                    maxSavedPerForm = Math.max(1, Math.min(54, data.maxSavedPerForm));
                }
            }
            // 写回（确保新字段写入）
            save();
        } catch (Exception e) {
            LOGGER.warn("Failed to load generic_henshin_item_wheel config: {}", e.toString());
        }
    }

    /** 保存配置 */
    public static void save() {
        try {
            Path configPath = FMLPaths.CONFIGDIR.get()
                    .resolve("generic_henshin_item_wheel.json");
            Files.createDirectories(configPath.getParent());
            // 使用 LinkedHashMap 保证 JSON 字段顺序
            var map = new LinkedHashMap<String, Object>();
            map.put("_comment",
                    "本文件为 JSON。所有 _comment 开头的键只是中文备注，不影响读取和功能。");
            map.put("enabled", enabled);
            map.put("_comment_enabled",
                    "右键道具滚轮总开关：true=开启，false=关闭");
            map.put("cooldownTicks", cooldownTicks);
            map.put("_comment_cooldownTicks",
                    "每个保存道具的独立冷却（tick，20 tick=1秒；200=10秒）");
            map.put("maxSavedPerForm", maxSavedPerForm);
            map.put("_comment_maxSavedPerForm",
                    "每个形态最多保存的道具数量（1-54）");
            String json = GSON.toJson(map);
            Files.writeString(configPath, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Failed to save generic_henshin_item_wheel config: {}", e.toString());
        }
    }

    /**
     * Mirror of the three JSON keys used only for parsing; its initial values match the static
     * defaults above.
     */
    private static class ConfigData {
        boolean enabled = true;
        int cooldownTicks = 200;
        int maxSavedPerForm = 18;
    }
}
