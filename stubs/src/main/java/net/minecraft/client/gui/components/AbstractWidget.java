// Stand-in for Minecraft's AbstractWidget: a labelled GUI element; rendering records its label, a click reaches onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    private Component message;
    public boolean active = true;
    public boolean visible = true;

    /**
     * Width and height are dropped, so there are no bounds or hit test.
     */
    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible && message != null) {
            graphics.drawString(Minecraft.getInstance().font, message.getString(), x, y, active ? 0xFFFFFF : 0xA0A0A0);
        }
    }

    /** What a left click on the widget does; the host calls it to press a widget by its label. */
    public void onClick(double mouseX, double mouseY) {
    }
}
