// Stand-in for Minecraft's Language: the current translation table; the host installs the lang file with inject().
package net.minecraft.locale;

public abstract class Language {
    /**
     * Translates nothing until inject; the game's default loads its English table.
     */
    private static volatile Language instance = new Language() {
        @Override
        public String getOrDefault(String key, String defaultValue) {
            return defaultValue;
        }
    };

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** The translation of key, or defaultValue if there is none. */
    public abstract String getOrDefault(String key, String defaultValue);

    /** The translation of key, or the key itself. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
