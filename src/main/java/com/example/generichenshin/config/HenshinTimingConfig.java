/*
 * Keeps a per-rider table of animation id, armor-appear time and lock time, filled once from the
 * riders section of the unified config. The first rider or all call runs ensureLoaded, which
 * starts by seeding seven built-in defaults. It then merges sections from the unified file, or
 * from the legacy timing file when that section is missing or empty. Finally it writes the merged
 * table back through ConfigFileIO.save and deletes the legacy file. Names missing from the table
 * fall back to defaultFor.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 各 rider 变身时序配置（统一配置文件中的 {@code riders.<key>} 段）。含：
 *  - animation_id         变身动画 id
 *  - armor_appear_seconds 盔甲出现的秒数
 *  - lock_seconds         变身锁定持续秒数
 *
 * 默认值（armor_appear_seconds / lock_seconds）：
 *  - kuuga: 3.0s / 4.25s
 *  - agito: 0.5s / 1.0s
 *  - decade: 2.2s / 4.25s
 *  - blade: 2.0s / 2.8s
 *  - faiz: 2.1s / 2.8s
 *  - kabuto: 0.8s / 1.2s
 *  - ryuki: 2.0s / 2.8s
 */
public final class HenshinTimingConfig {

    private static final RiderTiming KUUGA_DEFAULT  = new RiderTiming("kuuga.henshin", 3.0, 4.25);
    private static final RiderTiming AGITO_DEFAULT  = new RiderTiming("agito_henshin1", 0.5, 1.0);
    private static final RiderTiming DECADE_DEFAULT = new RiderTiming("decade_henshin", 2.2, 4.25);
    private static final RiderTiming BLADE_DEFAULT = new RiderTiming("blade_henshin", 2.0, 2.8);
    private static final RiderTiming FAIZ_DEFAULT  = new RiderTiming("faiz_henshin", 2.1, 2.8);
    private static final RiderTiming KABUTO_DEFAULT = new RiderTiming("kabuto_henshin", 0.8, 1.2);
    private static final RiderTiming RYUKI_DEFAULT  = new RiderTiming("ryuki_henshin", 2.0, 2.8);

    /**
     * 单个 rider 的变身时序。秒数按 20 tick/秒 换算成 tick。
     */
    public static final class RiderTiming {
        private final String animationId;
        private final double armorAppearSeconds;
        private final double lockSeconds;

        RiderTiming(String animationId, double armorAppearSeconds, double lockSeconds) {
            this.animationId = animationId;
            this.armorAppearSeconds = armorAppearSeconds;
            this.lockSeconds = lockSeconds;
        }

        public String animationId() { return animationId; }
        /**
         * Rounding absorbs floating-point error: 2.1 s times 20 is slightly above 42 and still
         * yields 42 ticks. kuuga's 4.25 s lock gives exactly 85.
         */
        public int armorAppearTick() { return (int) Math.round(armorAppearSeconds * 20.0); }
        public int lockTicks()       { return (int) Math.round(lockSeconds * 20.0); }
        public double armorAppearSeconds() { return armorAppearSeconds; }
        public double lockSeconds() { return lockSeconds; }
    }

    private static volatile boolean loaded = false;

    /**
     * Insertion order fixes the order of the written file and the log. When rider triggers the
     * load, ichigo and zi_o come first, then the seven defaults, then other file keys in file
     * order.
     */
    private static final Map<String, RiderTiming> RIDERS = new LinkedHashMap<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private HenshinTimingConfig() {}

    /**
     * 获取 rider 的时序配置。key 用小写英文 id（kuuga / agito / decade）。
     *
     * 第一次调用时按需懒加载配置文件。
     */
    public static synchronized RiderTiming rider(String name) {
        // ichigo / zi_o 在加载前就放入表中，配置文件里的同名段不会覆盖它们
        if (RIDERS.get("ichigo") == null) {
            RIDERS.put("ichigo", new RiderTiming("kamenrider_ichigo_henshin", 3.5, 4.25));
        }
        if (RIDERS.get("zi_o") == null) {
            RIDERS.put("zi_o", new RiderTiming("zio_henshin", 3.0, 3.25));
        }
        // These two entries are added here and not in ensureLoaded. They reach the written file
        // only when a rider call triggers the first load; a load started by all() leaves them out
        // and can take ichigo or zi_o sections from the file instead.
        ensureLoaded();
        RiderTiming t = RIDERS.get(name);
        // An unknown name gets a timing with an empty animation id and 0 ticks, so callers never
        // receive null.
        return t != null ? t : defaultFor(name);
    }

    /** 取全部 rider 配置（拷贝）。 */
    public static Map<String, RiderTiming> all() {
        ensureLoaded();
        return new LinkedHashMap<>(RIDERS);
    }

    private static RiderTiming defaultFor(String name) {
        return switch (name.toLowerCase()) {
            case "kuuga" -> KUUGA_DEFAULT;
            case "agito" -> AGITO_DEFAULT;
            case "decade" -> DECADE_DEFAULT;
            case "blade" -> BLADE_DEFAULT;
            case "faiz" -> FAIZ_DEFAULT;
            case "kabuto" -> KABUTO_DEFAULT;
            case "ryuki" -> RYUKI_DEFAULT;
            // Each call for an unknown name builds a new instance. The merge loop relies on this:
            // such an instance never matches a table entry by identity, so only the seven shared
            // constants count as replaceable.
            default -> new RiderTiming("", 0.0, 0.0);
        };
    }

    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (HenshinTimingConfig.class) {
            if (loaded) return;
            // Built-in defaults are inserted first. The merge loop replaces these seven with the
            // file's entries and skips any other key already in the table.
            RIDERS.put("kuuga", KUUGA_DEFAULT);
            RIDERS.put("agito", AGITO_DEFAULT);
            RIDERS.put("decade", DECADE_DEFAULT);
            RIDERS.put("blade", BLADE_DEFAULT);
            RIDERS.put("faiz", FAIZ_DEFAULT);
            RIDERS.put("kabuto", KABUTO_DEFAULT);
            RIDERS.put("ryuki", RYUKI_DEFAULT);

            // ---- 旧 → 新 一次性迁移 ----
            // 旧文件 config/generic_henshin/henshin_timing.json 直接读，把 riders 段
            // 应用到新 schema 之下；然后删除旧文件。
            Path oldFile = ConfigFileIO.legacyTimingPath();
            // Other top-level keys in the unified file are kept and saved again beside the
            // rewritten riders section.
            JsonObject root = ConfigFileIO.load();      // 文件不存在则空对象
            JsonObject ridersObj = null;
            // 1) 优先用统一文件里的 riders 段
            if (root.has("riders") && root.get("riders").isJsonObject()) {
                ridersObj = root.getAsJsonObject("riders");
            }
            // 2) 没有时去旧 file 兜底并迁移
            JsonObject oldRoot = ConfigFileIO.loadLegacy(oldFile);
            if ((ridersObj == null || ridersObj.size() == 0)
                    && oldRoot != null && oldRoot.has("riders")
                    && oldRoot.get("riders").isJsonObject()) {
                ridersObj = oldRoot.getAsJsonObject("riders");
                GenericHenshinMod.LOGGER.info(
                    "HenshinTimingConfig: migrating legacy {} into {}", oldFile, ConfigFileIO.path());
            }
            if (ridersObj == null || ridersObj.size() == 0) {
                ridersObj = new JsonObject();
            }
            // Puts the rider sections of ridersObj into the runtime table (the rule is below).
            for (Map.Entry<String, JsonElement> entry : ridersObj.entrySet()) {
                String key = entry.getKey().toLowerCase();
                // amazons 段直接忽略
                if (key.equals("amazons")) continue;
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject o = entry.getValue().getAsJsonObject();
                // A built-in default is replaced. Otherwise the first entry wins, which covers an
                // earlier key that differed only in case and the ichigo / zi_o entries.
                if (RIDERS.containsKey(key) && RIDERS.get(key) != defaultFor(key)) continue;
                // A missing or non-positive time becomes 0.0, and a missing or null animation_id
                // becomes an empty string. For example, "kuuga": {} replaces the kuuga defaults
                // with 0 armor and 0 lock ticks.
                double appear = o.has("armor_appear_seconds")
                        ? o.get("armor_appear_seconds").getAsDouble() : 0.0;
                double lock = o.has("lock_seconds")
                        ? o.get("lock_seconds").getAsDouble() : 0.0;
                String animId = o.has("animation_id") && !o.get("animation_id").isJsonNull()
                        ? o.get("animation_id").getAsString() : "";
                RIDERS.put(key, new RiderTiming(animId,
                        appear > 0 ? appear : 0.0, lock > 0 ? lock : 0.0));
            }
            // 把合并后的 riders 段写回统一文件
            JsonObject out = new JsonObject();
            // The section is rebuilt from the whole table, so defaults absent from the file, and
            // normalized values such as a negative time stored as 0.0, appear in the file after
            // the first load.
            for (Map.Entry<String, RiderTiming> entry : RIDERS.entrySet()) {
                RiderTiming t = entry.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("animation_id", t.animationId());
                o.addProperty("armor_appear_seconds", t.armorAppearSeconds());
                o.addProperty("lock_seconds", t.lockSeconds());
                out.add(entry.getKey(), o);
            }
            root.add("riders", out);
            ConfigFileIO.save(root);
            // 旧文件用一次就删
            if (Files.exists(oldFile)) {
                ConfigFileIO.deleteLegacy(oldFile);
            }
            loaded = true;
            for (Map.Entry<String, HenshinTimingConfig.RiderTiming> entry : RIDERS.entrySet()) {
                HenshinTimingConfig.RiderTiming t = entry.getValue();
                GenericHenshinMod.LOGGER.info(
                        "HenshinTimingConfig[{}]: anim={}, armor@{}s ({}t), lock {}s ({}t)",
                        entry.getKey(), t.animationId(),
                        t.armorAppearSeconds(), t.armorAppearTick(),
                        t.lockSeconds(), t.lockTicks());
            }
        }
    }

}
