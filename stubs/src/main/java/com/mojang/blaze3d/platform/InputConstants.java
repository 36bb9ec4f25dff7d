// Stand-in for Mojang's InputConstants: key state comes from keys the host holds down, not from GLFW.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    /**
     * Window is ignored; Minecraft queries GLFW.
     */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /** Stand-in host hook: holds or releases a GLFW key code (e.g. GLFW_KEY_LEFT_SHIFT). */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }
}
