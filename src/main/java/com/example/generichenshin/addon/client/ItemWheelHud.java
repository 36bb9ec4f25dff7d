/*
 * Draws the item wheel as a GUI layer registered above all others, reading only the state
 * ItemWheelClient exposes. Nothing is drawn unless a mode is open and the synced list is
 * non-empty. The selected item is shown enlarged between its neighbours near the bottom-left
 * corner. Beside it are its name and 1-based position, plus a red label while delete mode is on.
 */
package com.example.generichenshin.addon.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public final class ItemWheelHud {
    private ItemWheelHud() {}

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "hud"),
                ItemWheelHud::render);
    }

    public static void render(GuiGraphics gui, DeltaTracker tracker) {
        if (!ItemWheelClient.isActive() && !ItemWheelClient.isDeleteActive()) return;
        List<ItemStack> items = ItemWheelClient.getItems();
        if (items.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int selected = ItemWheelClient.getSelectedIndex();
        int total = items.size();

        // Показываем 3 элемента: предыдущий, текущий (большой), следующий
        int currentIdx = Math.floorMod(selected, total);
        int prevIdx = Math.floorMod(selected - 1, total);
        int nextIdx = Math.floorMod(selected + 1, total);

        int baseX = 4;
        // Measured in GUI-scaled units, so the row stays 40 units above the bottom at any GUI
        // scale.
        int baseY = mc.getWindow().getGuiScaledHeight() - 40;

        // Предыдущий (мелкий, слева)
        gui.renderItem(items.get(prevIdx), baseX, baseY + 4);

        // Текущий (большой, по центру)
        ItemStack current = items.get(currentIdx);
        gui.pose().pushPose();
        // Translation comes before scaling, so the enlarged item's top-left lands at x=22. The 1.5
        // scale makes the 16-unit icon 24 wide, ending at 46, just before the next item at 48.
        gui.pose().translate(baseX + 18, baseY, -75.0f);
        gui.pose().scale(1.5f, 1.5f, 1.5f);
        gui.renderItem(current, 0, 0);
        gui.pose().popPose();

        // Следующий (мелкий, справа)
        gui.renderItem(items.get(nextIdx), baseX + 44, baseY + 4);

        // Название и индекс
        int textX = baseX + 62;
        String name = current.getHoverName().getString();
        // Names longer than 12 characters are cut to 12 and suffixed with an ellipsis; a
        // 20-character name prints as 15 characters.
        if (name.length() > 12) name = name.substring(0, 12) + "...";
        gui.drawString(font, name, textX, baseY + 4, 0xFFFFFF);
        // currentIdx is 0-based, so the counter reads 1/3 for the first of three items.
        gui.drawString(font, (currentIdx + 1) + "/" + total, textX, baseY + 14, 0xAAAAAA);

        if (ItemWheelClient.isDeleteActive()) {
            gui.drawString(font, "删除", baseX, baseY - 10, 0xFF5555);
        }
    }
}
