/*
 * Turns client key presses, mouse scrolling and item right-clicks into server requests, and keeps
 * the local state the HUD reads. Each client tick sends transform, save and kick-mode actions. It
 * forwards punch and kick clicks only while kick mode is on and neither Shift nor Ctrl is held. It
 * also refreshes both cooldown fields from the KRC ability cooldown. The form-switch key opens a
 * switch mode in which scrolling moves a preview index over the list given to setPreviewFormIds;
 * releasing the key sends the scrolled-to form, or with no scroll steps to the form after the
 * current one. KRC key mappings and cooldown data are reached by reflection, so they fall back to
 * null or zero when unreachable.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.knight.KnightCardSummonService;
import com.example.generichenshin.network.ActionRequestPacket;
import com.example.generichenshin.network.FormSwitchRequestPacket;
import com.example.generichenshin.ryuki.RyukiCardSummonService;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ClientGameEvents {
    /**
     * Client-side copy of kick mode, flipped locally in the same tick the kickmode request is sent
     * rather than read from any server reply, so click routing and the HUD switch at once.
     */
    private static boolean kickModeLocal = false;
    /**
     * Both cooldowns are overwritten every tick with the same KRC ability cooldown; the HUD only
     * tests whether they are above zero.
     */
    public static int punchCooldown = 0;
    public static int kickCooldown = 0;
    /**
     * Filled lazily by initKrcKeys; null means the KRC classes could not be reached, and the
     * consume helpers then return false.
     */
    private static KeyMapping krcAbilityKeyOne;
    private static KeyMapping krcAbilityKeyTwo;

    private ClientGameEvents() {}

    public static boolean isKickModeLocal() { return kickModeLocal; }
    public static void setKickModeLocal(boolean value) { kickModeLocal = value; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // No input is handled while a screen is open, and the cooldown fields keep their last
        // values until the screen closes.
        if (minecraft.screen != null) return;
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null || minecraft.player == null) return;

        boolean togglePressed = false;

        long windowHandle = minecraft.getWindow().getWindow();
        // Modifiers are read straight from the window, independent of any key binding; they gate
        // both the hold-to-switch option and punch and kick sending.
        boolean shiftDown = InputConstants.isKeyDown(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(windowHandle, GLFW.GLFW_KEY_RIGHT_SHIFT);
        boolean ctrlDown = InputConstants.isKeyDown(windowHandle, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(windowHandle, GLFW.GLFW_KEY_RIGHT_CONTROL);

        if (ClientModEvents.HENSHIN.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("transform"));
        }
        if (ClientModEvents.SAVE_WEAPON.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("save"));
        }
        if (ClientModEvents.KICK_TOGGLE.consumeClick()) {
            // Drop any clicks queued before the toggle so they don't fire in the new mode
            ClientModEvents.PUNCH.consumeClick();
            ClientModEvents.KICK.consumeClick();
            // Each consumeClick call drains a single queued press, so one pending KRC ability
            // press per key is dropped as well.
            consumeKrcAbilityKeyOne();
            consumeKrcAbilityKeyTwo();
            kickModeLocal = !kickModeLocal;
            PacketDistributor.sendToServer(new ActionRequestPacket("kickmode"));
            GenericHenshinMod.LOGGER.info("Kick mode toggled: kickModeLocal={}", kickModeLocal);
            // Marks this tick so the punch and kick block below is skipped, since its clicks were
            // just drained.
            togglePressed = true;
        }
        boolean nextKeyDown = ClientModEvents.NEXT_FORM.isDown();
        // With the hold option on, Ctrl must be held together with the next-form key to enter
        // switch mode; otherwise the next-form key alone does it.
        boolean switchKeyDown = HenshinConfig.isMouseWheelSwitchRequiresHold() ? (ctrlDown && nextKeyDown) : nextKeyDown;
        // Entering resets the preview to index 0, the first listed form rather than the current
        // one, and cancels any lingering post-tap preview.
        if (switchKeyDown && !switchModeActive) {
            switchModeActive = true;
            switchScrollUsed = false;
            switchPreviewIndex = 0;
            switchTransientTicks = 0;
            GenericHenshinMod.LOGGER.info("Switch mode enter, forms={}", switchPreviewFormIds.size());
        }
        if (!switchKeyDown && switchModeActive) {
            // With release-switching, a scrolled selection is sent now; without it the scroll
            // handler already sent each step, so release sends nothing.
            if (switchScrollUsed && HenshinConfig.isSwitchOnKeyRelease()) {
                String targetForm = getPreviewFormId();
                GenericHenshinMod.LOGGER.info("Switch release send form={}", targetForm);
                if (targetForm != null) PacketDistributor.sendToServer(new FormSwitchRequestPacket(targetForm));
                switchTransientTicks = 0;
            } else if (!switchScrollUsed) {
                String targetForm = null;
                if (!switchPreviewFormIds.isEmpty()) {
                    switchPreviewIndex = nextSwitchPreviewIndex();
                    targetForm = getPreviewFormId();
                }
                if (targetForm != null) {
                    PacketDistributor.sendToServer(new FormSwitchRequestPacket(targetForm));
                } else {
                    consumeKrcAbilityKeyTwo();
                    connection.sendCommand("generic_henshin next");
                }
                // Keeps the preview visible for 40 ticks after a tap; the counter only counts down
                // while the switch key is up.
                switchTransientTicks = 40;
            }
            switchModeActive = false;
            switchScrollUsed = false;
        }
        if (!switchKeyDown && switchTransientTicks > 0) switchTransientTicks--;

        if (!togglePressed) {
            if (kickModeLocal) {
                // Clicks are consumed whenever kick mode is on, even if Shift or Ctrl then blocks
                // sending, so modified clicks are discarded rather than kept for later.
                boolean punchPressed = ClientModEvents.PUNCH.consumeClick();
                boolean kickPressed = ClientModEvents.KICK.consumeClick();
                if ((punchPressed || kickPressed) && GenericHenshinMod.LOGGER.isDebugEnabled()) {
                    GenericHenshinMod.LOGGER.info("[KickDiag] client key: punch={} kick={} kickModeLocal={} localTickCount={} timePaused={}",
                            punchPressed, kickPressed, kickModeLocal, minecraft.player.tickCount, TimeclockCompat.isTimePaused(minecraft.level));
                }
                if (!shiftDown && !ctrlDown) {
                    if (punchPressed) PacketDistributor.sendToServer(new ActionRequestPacket("punch"));
                    if (kickPressed) PacketDistributor.sendToServer(new ActionRequestPacket("kick"));
                }
            }
        }

        // A missing player or any reflection failure gives 0, which leaves both HUD slots
        // undimmed.
        int krcCooldown = getKrcAbilityCooldown(minecraft.player);
        punchCooldown = krcCooldown;
        kickCooldown = krcCooldown;
    }

    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        // Scrolling is only captured in switch mode with a non-empty list; otherwise the event
        // passes through unchanged.
        if (!switchModeActive || switchPreviewFormIds.isEmpty()) return;
        double scrollY = event.getScrollDeltaY();
        if (scrollY == 0.0) return;
        // Scrolling up moves back a form and down moves forward; the index is left unbounded and
        // wrapped when read, e.g. -1 over three forms previews the last one.
        switchPreviewIndex = scrollY > 0 ? switchPreviewIndex - 1 : switchPreviewIndex + 1;
        switchScrollUsed = true;
        GenericHenshinMod.LOGGER.info("Switch scroll captured, index={}", switchPreviewIndex);
        // Without release-switching, each scroll step sends its form at once.
        if (!HenshinConfig.isSwitchOnKeyRelease()) {
            String targetForm = getPreviewFormId();
            if (targetForm != null) PacketDistributor.sendToServer(new FormSwitchRequestPacket(targetForm));
        }
        // Cancelling keeps the scroll from reaching other handlers while it drives the preview.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // The event fires on both logical sides; only the local player's copy sends a request.
        if (!(event.getEntity() instanceof LocalPlayer)) return;
        Item item = event.getItemStack().getItem();
        if (RyukiCardSummonService.isDragrederCard(item)) {
            // A card still on cooldown returns here, which also skips the Darkwing check below.
            if (Minecraft.getInstance().player != null &&
                    Minecraft.getInstance().player.getCooldowns().isOnCooldown(item)) return;
            GenericHenshinMod.LOGGER.info("RyukiCardSummon[client]: {} 右键无双龙卡 {}，发包",
                    event.getEntity().getName().getString(),
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item));
            PacketDistributor.sendToServer(new ActionRequestPacket("dragreder_summon"));
        }
        // Checked separately, so an item passing both card tests sends both requests.
        if (KnightCardSummonService.isDarkwingCard(item)) {
            if (Minecraft.getInstance().player != null &&
                    Minecraft.getInstance().player.getCooldowns().isOnCooldown(item)) return;
            GenericHenshinMod.LOGGER.info("KnightCardSummon[client]: {} 右键黑暗蝙蝠降临卡 {}，发包",
                    event.getEntity().getName().getString(),
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item));
            PacketDistributor.sendToServer(new ActionRequestPacket("darkwing_summon"));
        }
    }

    // Looks up Kamen Rider Craft's ability key mappings by reflection; they stay null if the mod is absent
    private static void initKrcKeys() {
        // Reads the public INSTANCE object and its two public KeyMapping fields; any failure,
        // including a missing class or a wrong type, resets both mappings to null.
        try {
            Class<?> keyBindingsClazz = Class.forName("com.kelco.kamenridercraft.client.KeyBindings");
            Object keyBindings = keyBindingsClazz.getField("INSTANCE").get(null);
            Field one = keyBindingsClazz.getField("AbilityKeyOne");
            Field two = keyBindingsClazz.getField("AbilityKeyTwo");
            krcAbilityKeyOne = (KeyMapping) one.get(keyBindings);
            krcAbilityKeyTwo = (KeyMapping) two.get(keyBindings);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("Cannot reflect KRC keybindings: {}", t.toString());
            krcAbilityKeyOne = null;
            krcAbilityKeyTwo = null;
        }
    }

    private static boolean consumeKrcAbilityKeyTwo() {
        // Reflection is retried on every call while the mapping is null, so with KRC absent each
        // call repeats a failed lookup.
        if (krcAbilityKeyTwo == null) initKrcKeys();
        return krcAbilityKeyTwo != null && krcAbilityKeyTwo.consumeClick();
    }

    private static boolean consumeKrcAbilityKeyOne() {
        if (krcAbilityKeyOne == null) initKrcKeys();
        return krcAbilityKeyOne != null && krcAbilityKeyOne.consumeClick();
    }

    private static int getKrcAbilityCooldown(LocalPlayer player) {
        if (player == null) return 0;
        try {
            // Fetches the KRC ABILITY_COOLDOWN holder, unwraps it as a Supplier of the attachment
            // type and calls Entity.getData reflectively; a missing class, a failed cast or a
            // failed call all return 0.
            Class<?> attachmentTypesClazz = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Object abilityCooldownAttachment = attachmentTypesClazz.getField("ABILITY_COOLDOWN").get(null);
            Object value = Entity.class.getMethod("getData", Class.forName("net.neoforged.neoforge.attachment.AttachmentType"))
                    .invoke(player, ((java.util.function.Supplier<?>) abilityCooldownAttachment).get());
            return value == null ? 0 : (Integer) value;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Switch-mode state: whether the key is held, whether a scroll happened during this hold, the
     * unbounded preview index, and ticks left for the post-tap preview.
     */
    private static boolean switchModeActive = false;
    private static boolean switchScrollUsed = false;
    private static int switchPreviewIndex = 0;
    private static int switchTransientTicks = 0;
    /**
     * Replaced as a whole by setPreviewFormIds; getPreviewFormIds returns this list object itself.
     */
    private static List<String> switchPreviewFormIds = new ArrayList<>();
    private static String switchCurrentFormId = null;

    public static void setPreviewFormIds(List<String> formIds, String currentFormId) {
        // Copies the given list, so later changes by the caller don't reach the preview; null
        // becomes an empty list and an empty current id becomes null.
        switchPreviewFormIds = formIds == null ? new ArrayList<>() : new ArrayList<>(formIds);
        switchCurrentFormId = currentFormId == null || currentFormId.isEmpty() ? null : currentFormId;
        // Only an index at or past the new size is reset; a negative scrolled index is kept and
        // wrapped when read.
        if (switchPreviewIndex >= switchPreviewFormIds.size()) switchPreviewIndex = 0;
    }

    public static boolean isSwitchPreviewVisible() {
        // Visible while switching or during the post-tap countdown, and only if the HUD option is
        // on and forms are known.
        return (switchModeActive || switchTransientTicks > 0) && HenshinConfig.isSwitchPreviewHud() && !switchPreviewFormIds.isEmpty();
    }

    public static String getPreviewFormId() {
        if (switchPreviewFormIds.isEmpty()) return null;
        // The double modulo keeps negative indexes in range: index -4 over 3 forms gives ((-4 % 3)
        // + 3) % 3 = 2.
        int wrapped = ((switchPreviewIndex % switchPreviewFormIds.size()) + switchPreviewFormIds.size()) % switchPreviewFormIds.size();
        return switchPreviewFormIds.get(wrapped);
    }

    public static java.util.List<String> getPreviewFormIds() {
        return switchPreviewFormIds;
    }

    public static int getPreviewIndex() {
        if (switchPreviewFormIds.isEmpty()) return 0;
        return Math.floorMod(switchPreviewIndex, switchPreviewFormIds.size());
    }

    private static int nextSwitchPreviewIndex() {
        if (switchPreviewFormIds.isEmpty()) return 0;
        // Without a known current form, steps to index 1, which is 0 for a one-form list.
        if (switchCurrentFormId == null) return 1 % switchPreviewFormIds.size();
        int currentIndex = switchPreviewFormIds.indexOf(switchCurrentFormId);
        // A current id missing from the list also gives index 1; otherwise the next index wraps,
        // e.g. current at 2 of 3 gives 0.
        if (currentIndex < 0) return 1 % switchPreviewFormIds.size();
        return (currentIndex + 1) % switchPreviewFormIds.size();
    }
}
