// Stand-in for the champion mod's config: config/mobchampions-common.toml with its champion whitelist, armour list and weapon list, read lazily and cached.
package mobchampions.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Each list is one line {@code key = ["a", "b"]}. A list value reads the file on first use and
 * keeps what it read until {@link ListValue#clearCache()}.
 */
public final class ConfigHandler {
    public static final String FILE_NAME = "mobchampions-common.toml";
    private static final String DEFAULT_FILE = """
            # Champion mobs: common config
            championWhitelist = ["minecraft:zombie", "minecraft:skeleton"]
            armorList = ["minecraft:iron_helmet", "minecraft:iron_chestplate", "minecraft:iron_leggings", "minecraft:iron_boots"]
            weaponList = ["minecraft:iron_sword"]
            """;

    private static Common COMMON;

    /** Writes the default file when there is none and builds the config holder. */
    public static void register() {
        Path file = file();
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, DEFAULT_FILE, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        COMMON = new Common();
    }

    public static Common common() {
        return COMMON;
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    public static final class Common {
        private final ListValue championWhitelistMobs = new ListValue("championWhitelist");
        private final ListValue armors = new ListValue("armorList");
        private final ListValue weapons = new ListValue("weaponList");

        public List<String> whitelist() {
            return championWhitelistMobs.get();
        }

        public List<String> armorList() {
            return armors.get();
        }

        public List<String> weaponList() {
            return weapons.get();
        }
    }

    public static final class ListValue {
        private final String key;
        private List<String> cached;

        ListValue(String key) {
            this.key = key;
        }

        public synchronized List<String> get() {
            if (cached == null) cached = read();
            return cached;
        }

        public synchronized void clearCache() {
            cached = null;
        }

        private List<String> read() {
            List<String> values = new ArrayList<>();
            try {
                String content = Files.readString(file(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\\[([^\\]]*)\\]").matcher(content);
                if (m.find()) {
                    for (String entry : m.group(1).split(",")) {
                        String value = entry.trim().replace("\"", "");
                        if (!value.isEmpty()) values.add(value);
                    }
                }
            } catch (IOException e) {
                // No readable file: the list is empty.
            }
            return values;
        }
    }
}
