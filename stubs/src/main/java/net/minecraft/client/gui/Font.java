// Stand-in for Minecraft's Font: fixed-width text metrics (6 GUI pixels a character); nothing is drawn.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
