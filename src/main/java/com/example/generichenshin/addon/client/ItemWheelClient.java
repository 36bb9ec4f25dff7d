/*
 * Turns key and mouse input into item-wheel actions sent to the server, and holds the wheel state
 * that ItemWheelHud draws. Two modes share selectedIndex. The use wheel is held open by Shift+V or
 * the middle mouse button, and delete mode is held by Shift+Z with an empty main hand; releasing
 * either one sends the matching action with the selected index. Scrolling moves the selection
 * while a mode is open. receiveSync replaces the item list from the server and closes both modes.
 */
package com.example.generichenshin.addon.client;

import com.example.generichenshin.addon.network.ItemWheelActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ItemWheelClient {
    private static final KeyMapping WHEEL_HOLD = new KeyMapping(
            "key.generic_henshin_item_wheel.hold",
            GLFW.GLFW_KEY_V,
            "key.categories.generic_henshin_item_wheel");

    private static final KeyMapping SAVE_KEY = new KeyMapping(
            "key.generic_henshin_item_wheel.save",
            GLFW.GLFW_KEY_Z,
            "key.categories.generic_henshin_item_wheel");

    /**
     * Client-side state read by ItemWheelHud; in the code shown here, items is replaced only by
     * receiveSync.
     */
    private static boolean active;
    private static boolean deleteActive;
    private static List<ItemStack> items = new ArrayList<>();
    private static String currentFormId = "";
    private static int selectedIndex;
    /**
     * Tracked from raw mouse events because the middle button has no KeyMapping here.
     */
    private static boolean middleDown;

    private ItemWheelClient() {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(WHEEL_HOLD);
        event.register(SAVE_KEY);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // An open screen closes both modes without sending anything, so opening a screen mid-hold
        // cancels the pending action.
        if (mc.player == null || mc.screen != null) {
            active = false;
            deleteActive = false;
            return;
        }

        boolean handEmpty = mc.player.getMainHandItem().isEmpty();

        // Шифт+Z+пустая рука: активация/деактивация удаления
        if (handEmpty && SAVE_KEY.isDown() && Screen.hasShiftDown()) {
            // Delete mode takes priority and closes the use wheel on entry. The selection resets
            // to 0 only on entry, not on every tick the keys are held.
            if (active) active = false;
            if (!deleteActive) {
                deleteActive = true;
                selectedIndex = 0;
            }
        } else if (deleteActive) {
            // Releasing Shift or Z, or picking up an item, ends delete mode and sends delete for
            // the current selection.
            if (!items.isEmpty()) {
                PacketDistributor.sendToServer(new ItemWheelActionPacket("delete", selectedIndex));
            }
            deleteActive = false;
        }

        // Шифт+V или средняя кнопка мыши: активация колеса
        boolean wantsActive = (WHEEL_HOLD.isDown() && Screen.hasShiftDown()) || middleDown;
        // The wheel cannot open while delete mode is on.
        if (!deleteActive && wantsActive && !active) {
            active = true;
            selectedIndex = 0;
        }

        // Отпустили V или кнопку мыши: используем выбранный предмет
        if (active && !wantsActive) {
            if (!items.isEmpty()) {
                PacketDistributor.sendToServer(new ItemWheelActionPacket("use", selectedIndex));
            }
            active = false;
        }

        // Ограничить индекс
        if ((active || deleteActive) && !items.isEmpty()) {
            // floorMod keeps the index in range after the list changes size: with 3 items, index 4
            // becomes 1 and -1 becomes 2.
            selectedIndex = Math.floorMod(selectedIndex, items.size());
        }

        // Шифт+Z с предметом в руке: сохраняем предмет в основной руке
        if (SAVE_KEY.consumeClick() && !handEmpty) {
            if (Screen.hasShiftDown()) {
                PacketDistributor.sendToServer(new ItemWheelActionPacket("save", 0));
            }
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE) return;
        // Any action other than a press, including release, clears the flag.
        middleDown = event.getAction() == GLFW.GLFW_PRESS;
    }

    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        if (!active && !deleteActive) return;
        if (items.isEmpty()) return;

        double delta = event.getScrollDeltaY();
        if (delta != 0) {
            // A positive delta adds one and a negative delta subtracts one, wrapping around. The
            // event is cancelled so the scroll is not also handled elsewhere, such as by the
            // hotbar.
            selectedIndex = Math.floorMod(selectedIndex + (delta > 0 ? 1 : -1), items.size());
            event.setCanceled(true);
        }
    }

    public static void receiveSync(String formId, List<ItemStack> synced) {
        currentFormId = formId != null ? formId : "";
        // The server list is copied and the selection reset, since old indexes may not match the
        // new list.
        items = new ArrayList<>(synced);
        selectedIndex = 0;
        active = false;
        deleteActive = false;
    }

    public static boolean isActive() { return active; }
    public static boolean isDeleteActive() { return deleteActive; }
    public static List<ItemStack> getItems() { return items; }
    public static int getSelectedIndex() { return selectedIndex; }
}
