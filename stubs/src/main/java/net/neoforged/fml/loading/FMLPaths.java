// Stand-in for FML's FMLPaths: the game's folders; CONFIGDIR is <game dir>/config (game dir set by the host).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }

    /** Host-facing (in the game FML sets it from the launch arguments). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
