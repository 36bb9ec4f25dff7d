// Stand-in for Minecraft's GuiGraphics: draws nothing but records every text, texture, item and fill drawn, in order.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();

    /** Stand-in constructor: a frame of the given GUI size. */
    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Records {@code text "<text>" at x,y}; returns the x where the text ends, as the game does. */
    public int drawString(Font font, String text, int x, int y, int color) {
        if (text == null) return x;
        // The color is not recorded, though the game draws the text in it.
        drawn.add("text \"" + text + "\" at " + x + "," + y);
        return x + font.width(text);
    }

    /** Records {@code texture <id> at x,y}. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        drawn.add("texture " + texture + " at " + x + "," + y);
    }

    /** Records {@code fill x1,y1 to x2,y2}. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add("fill " + minX + "," + minY + " to " + maxX + "," + maxY);
    }

    /** Records {@code item <item id> at x,y}; an empty stack draws nothing. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        drawn.add("item " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " at " + x + "," + y);
    }

    /** Stand-in host view: what was drawn on this frame, in drawing order. */
    public List<String> drawn() {
        return Collections.unmodifiableList(drawn);
    }
}
