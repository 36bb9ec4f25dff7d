/*
 * Holds one process-wide switch that decides whether flight is replaced by gliding. It is read
 * lazily from settings.json in the mod's config directory on the first isEnabled call.
 * ensureLoaded uses double-checked locking on the volatile loaded flag, so the file is read at
 * most once and later calls return the cached value without locking. ensureKeyPresent then writes
 * the key, with a companion _comment_ entry, into a file that lacks it. Nothing in this class
 * resets loaded, so later edits to the file are not picked up while the game runs.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 飞行效果替换为滑翔的开关。
 *
 * 读取 {@code config/generic_henshin/settings.json} 里的 {@code replaceFlyWithGlide}
 * 这一个 boolean key；其它内容忽略。文件缺失/读失败/key 缺失 → 默认 {@code true}。
 */
public final class FlightReplaceConfig {
    public static final String FILE_NAME = "settings.json";
    public static final String KEY = "replaceFlyWithGlide";
    private static final boolean DEFAULT_ENABLED = true;

    private static volatile boolean loaded = false;
    private static volatile boolean enabled = DEFAULT_ENABLED;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FlightReplaceConfig() {}

    /** 飞行是否替换为滑翔。第一次调用时按需懒加载。 */
    public static boolean isEnabled() {
        ensureLoaded();
        return enabled;
    }

    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (FlightReplaceConfig.class) {
            if (loaded) return;
            Path path = FMLPaths.CONFIGDIR.get()
                    .resolve(ConfigFileIO.DIR_NAME)
                    .resolve(FILE_NAME);
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                    if (root != null && root.has(KEY)) {
                        JsonPrimitive p = root.getAsJsonPrimitive(KEY);
                        // A key holding a non-boolean primitive, such as the string "false", falls
                        // back to true. An object, array or null under the key makes
                        // getAsJsonPrimitive throw, which the catch logs, also leaving true.
                        enabled = (p != null && p.isBoolean()) ? p.getAsBoolean() : DEFAULT_ENABLED;
                    }
                } catch (Exception e) {
                    GenericHenshinMod.LOGGER.error("FlightReplaceConfig: failed to load {}: {}",
                            path, e.toString());
                }
            }
            // key 缺失时自动在配置文件里追记（带注释）
            ensureKeyPresent(path);
            // loaded is set only after enabled and the file are settled, so a second thread
            // waiting on the lock returns with the final value. The volatile write also publishes
            // enabled to callers on the unlocked fast path.
            loaded = true;
            GenericHenshinMod.LOGGER.info("FlightReplaceConfig: {} = {}", KEY, enabled);
        }
    }

    /**
     * 如果 settings.json 里没有 replaceFlyWithGlide key，自动追记。
     * 文件读写异常只打印警告，不阻塞加载流程。
     */
    private static void ensureKeyPresent(Path path) {
        try {
            // 读或创建现有 JSON
            JsonObject root;
            if (Files.exists(path)) {
                try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // The file is parsed a second time here. If parsing fails, the exception
                    // reaches the outer catch and nothing is written, so a malformed file is left
                    // as it was.
                    root = JsonParser.parseReader(r).getAsJsonObject();
                }
            } else {
                root = new JsonObject();
            }
            if (root == null) return;

            // key 已存在 → 不重复写入
            if (root.has(KEY)) return;

            // 追加带注释的 key
            root.add("_comment_" + KEY,
                    GSON.toJsonTree("飞行替换滑翔buff开关：true=飞行效果替换成滑翔，false=保留飞行效果"));
            // The value written is the one just loaded, which is true when the file was missing or
            // unreadable. For a new file the result holds only the comment entry and this key.
            root.add(KEY, GSON.toJsonTree(enabled));

            // 写回文件
            Files.createDirectories(path.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            GenericHenshinMod.LOGGER.info("FlightReplaceConfig: key {} appended to {}", KEY, path);
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("FlightReplaceConfig: cannot append key to {}: {}", path, e.toString());
        }
    }

}
