// Stand-in for Minecraft's Font: fixed-width text metrics (6 GUI pixels a character, 9 a line); nothing is drawn.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
