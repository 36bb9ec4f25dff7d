/*
 * Resolves the unified JSON config under the loader's config directory and reads or writes it
 * whole as one JsonObject with Gson. load and save are synchronized on the class, so a read and a
 * write of the unified file from two threads never interleave. load never writes back, so a caller
 * that fills in defaults must call save itself. loadLegacy and deleteLegacy take an explicit path
 * and serve a one-time migration: HenshinTimingConfig reads the legacy file, merges its riders
 * into the unified root, saves, then deletes it.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 统一配置文件的读/写入口。
 *
 * 文件位于 {@code config/generic_henshin/generic_henshin.json}，结构：
 *
 * <pre>
 * {
 *   "riders": { "kuuga": {...}, "agito": {...}, ... }
 * }
 * </pre>
 *
 * 使用 GSON 直接读写，不走 NeoForge 的 ModConfig 框架。
 */
public final class ConfigFileIO {
    /** 统一配置文件名。 */
    public static final String FILE_NAME = "generic_henshin.json";

    /** 配置目录名（相对于 {@code config/}）。 */
    public static final String DIR_NAME = "generic_henshin";

    /**
     * 旧版时序配置文件名。
     * {@link HenshinTimingConfig} 加载时若统一文件里没有 riders 段会读取这里，
     * 把其中的 rider 段并入统一文件后删除旧文件。
     */
    public static final String LEGACY_TIMING_FILE = "henshin_timing.json";

    /**
     * Pretty printing produces indented output that players can edit by hand, and this single
     * instance is shared by every save call.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigFileIO() {}

    /** 统一配置所在目录，例如 {@code <game>/config/generic_henshin/}。 */
    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve(DIR_NAME);
    }

    /** 统一配置文件的完整路径。 */
    public static Path path() {
        return dir().resolve(FILE_NAME);
    }

    /** 旧 {@code henshin_timing.json} 路径（仅给迁移链路用）。 */
    public static Path legacyTimingPath() {
        return dir().resolve(LEGACY_TIMING_FILE);
    }

    /**
     * 读统一配置；不存在或读失败则返回新建的空 {@link JsonObject}（caller 自己填默认）。
     *
     * <p>**不**写回。需要落盘应显式调 {@link #save(JsonObject)}。
     */
    public static synchronized JsonObject load() {
        JsonObject root = new JsonObject();
        Path p = path();
        if (Files.exists(p)) {
            try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                // An empty file, or one whose top level is not an object, makes getAsJsonObject
                // throw. The catch below logs it and the empty root is returned, so the caller
                // sees no keys and falls back to its own defaults.
                JsonObject parsed = JsonParser.parseReader(r).getAsJsonObject();
                if (parsed != null) root = parsed;
            } catch (Exception e) {
                GenericHenshinMod.LOGGER.error("ConfigFileIO: failed to load {}: {}", p, e.toString());
            }
        }
        return root;
    }

    /** 把 {@code root} 以缩进格式写到统一配置文件。失败仅打印错误。 */
    public static synchronized void save(JsonObject root) {
        try {
            // Creating the directory first lets the first save succeed on a fresh install where
            // the subdirectory does not exist yet. newBufferedWriter truncates an existing file,
            // so the whole root replaces the old content.
            Files.createDirectories(dir());
            try (BufferedWriter w = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.error("ConfigFileIO: failed to save {}: {}", path(), e.toString());
        }
    }

    /**
     * 读旧版 {@code henshin_timing.json}（迁移链路专用）。返回 null = 不存在或读失败。
     */
    public static JsonObject loadLegacy(Path p) {
        if (!Files.exists(p)) return null;
        try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            // Unlike load, a malformed legacy file yields null rather than an empty object, and
            // the migration treats that the same as a missing file.
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("ConfigFileIO: failed to read legacy {}: {}", p, e.toString());
            return null;
        }
    }

    /** 删除给定路径的旧配置文件。失败仅打印警告。 */
    public static void deleteLegacy(Path p) {
        try {
            Files.deleteIfExists(p);
            GenericHenshinMod.LOGGER.info("ConfigFileIO: removed legacy config {}", p);
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("ConfigFileIO: cannot delete legacy {}: {}", p, e.toString());
        }
    }
}
