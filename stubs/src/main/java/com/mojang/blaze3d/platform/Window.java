// Stand-in for Mojang's Window: a fixed 1920x1080 window at GUI scale 4 (480x270 GUI pixels).
package com.mojang.blaze3d.platform;

public final class Window {
    private static final int WIDTH = 1920, HEIGHT = 1080, GUI_SCALE = 4;

    public long getWindow() {
        // Fixed here, not GLFW's.
        return 1L;
    }

    public int getGuiScaledWidth() {
        return WIDTH / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return HEIGHT / GUI_SCALE;
    }
}
