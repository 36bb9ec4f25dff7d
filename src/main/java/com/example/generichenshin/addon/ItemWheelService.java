/*
 * Handles the server side of a per-player item wheel. The wheel is keyed by the belt worn in the
 * feet slot and the form that belt is currently in. Server start sets ItemWheelData's world
 * directory and then loads, and server stop flushes. Login and any feet-slot equipment change push
 * a sync through ItemWheelNetwork, and logout clears that player's data. Client actions arrive at
 * handleAction, which dispatches to save, use, delete or a plain resync; each of the first three
 * resolves a belt serial from KrcCompat plus a form id from currentFormId and does nothing useful
 * when either is null.
 */
package com.example.generichenshin.addon;

import com.example.generichenshin.addon.network.ItemWheelNetwork;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.PenaltyService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ItemWheelService {
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");

    private ItemWheelService() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The world root path is handed to ItemWheelData before load is called.
        ItemWheelData.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        ItemWheelData.load();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ItemWheelData.flush();
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemWheelNetwork.sendSync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemWheelData.clearPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onLivingEquipmentChange(LivingEquipmentChangeEvent event) {
        // Only the feet slot is watched, because the belt that keys the wheel is read from there;
        // other slots leave the key unchanged.
        if (event.getSlot() != EquipmentSlot.FEET) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemWheelNetwork.sendSync(player);
    }

    public static void handleAction(ServerPlayer player, String action, int index) {
        // When the wheel is disabled in config every action is dropped, including a resync
        // request. Unknown action strings match no branch and are ignored, and index is read only
        // by use and delete.
        if (!ItemWheelConfig.isEnabled()) return;
        if (player == null) return;

        if ("save".equals(action)) {
            saveCurrentItem(player);
        } else if ("use".equals(action)) {
            useSavedItem(player, index);
        } else if ("delete".equals(action)) {
            deleteSavedItem(player, index);
        } else if ("request".equals(action)) {
            ItemWheelNetwork.sendSync(player);
        }
    }

    public static void saveCurrentItem(ServerPlayer player) {
        if (PenaltyService.isEquipLocked(player)) {
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.equip_locked"));
            return;
        }

        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.empty_hand"));
            return;
        }

        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        if (beltSerial == null || formId == null) {
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.no_form"));
            return;
        }

        // A copy is stored, so later changes to the held stack do not reach the saved entry. Only
        // a successful add triggers a resync; a failed add sends save_failed and leaves the
        // client's list as it was.
        if (ItemWheelData.addItem(player, beltSerial, formId, mainHand.copy())) {
            ItemWheelNetwork.sendSync(player);
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.saved",
                    mainHand.getHoverName()));
        } else {
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.save_failed"));
        }
    }

    public static void useSavedItem(ServerPlayer player, int index) {
        if (PenaltyService.isEquipLocked(player)) {
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.equip_locked"));
            return;
        }

        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        if (beltSerial == null || formId == null) return;

        List<SavedItemEntry> items = ItemWheelData.getList(player, beltSerial, formId);
        // An index outside the stored list is dropped silently; this includes a selection left
        // over after the list shrank.
        if (index < 0 || index >= items.size()) return;
        SavedItemEntry entry = items.get(index);
        if (entry == null || entry.itemId == null) return;

        ItemStack stack = ItemWheelData.loadStack(player, entry);
        if (stack.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.invalid_item"));
            return;
        }

        Item item = stack.getItem();
        // Two cooldowns gate use and either one blocks without a message: the vanilla per-item
        // cooldown on the player, and the wheel's own cooldown keyed by belt serial, form and item
        // id.
        if (player.getCooldowns().isOnCooldown(item)) {
            return;
        }
        if (ItemWheelData.isOnCooldown(player, beltSerial, formId, entry.itemId)) {
            return;
        }

        // The wheel cooldown is set before the item is used, so it still applies when use throws.
        ItemWheelData.setCooldown(player, beltSerial, formId, entry.itemId);

        ItemStack oldMain = player.getMainHandItem();
        // The saved stack is placed in the main hand for the call because Item.use acts on the
        // player's hand. The finally block puts the original stack back even when use throws, and
        // the Throwable is logged rather than propagated.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
        try {
            stack.use(player.level(), player, InteractionHand.MAIN_HAND);
        } catch (Throwable t) {
            LOGGER.warn("Failed to use saved item {}: {}", entry.itemId, t.toString());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, oldMain);
        }

        // Runs after the hand has been restored.
        ItemWheelData.applyCooldownEffect(player, stack.getItem());
    }

    public static void deleteSavedItem(ServerPlayer player, int index) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        if (beltSerial == null || formId == null) return;

        // Sync and the deleted message are sent only when removeItem reports a removal; otherwise
        // nothing is sent.
        if (ItemWheelData.removeItem(player, beltSerial, formId, index)) {
            ItemWheelNetwork.sendSync(player);
            player.sendSystemMessage(Component.translatable("message.generic_henshin_item_wheel.deleted"));
        }
    }

    /**
     * Returns null for a null, empty or non-belt stack. Otherwise it takes the last form
     * HenshinConfig stored for this player and belt serial. If that is missing or not a
     * form-change item, it falls back to the belt's first base form: base forms [a, b] with no
     * valid stored form give a, and a belt with no base forms gives null.
     */
    public static String currentFormId(ServerPlayer player, ItemStack belt) {
        if (belt == null || belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return null;
        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String formId = HenshinConfig.lastForm(player.getUUID(), beltSerial);
        if (formId == null || !isValidForm(formId)) {
            List<String> formIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
            if (formIds.isEmpty()) return null;
            formId = formIds.get(0);
        }
        return formId;
    }

    public static List<ItemStack> getCurrentItems(ServerPlayer player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String beltSerial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        // Returns an empty list rather than null, so callers can iterate without checking.
        if (beltSerial == null || formId == null) return new ArrayList<>();

        List<SavedItemEntry> entries = ItemWheelData.getList(player, beltSerial, formId);
        List<ItemStack> result = new ArrayList<>();
        for (SavedItemEntry entry : entries) {
            ItemStack stack = ItemWheelData.loadStack(player, entry);
            // Entries whose stack loads empty are skipped, so the result can be shorter than the
            // stored entry list.
            if (!stack.isEmpty()) {
                result.add(stack);
            }
        }
        return result;
    }

    /**
     * A parse failure or any other exception counts as invalid, which sends currentFormId to its
     * fallback form.
     */
    private static boolean isValidForm(String formId) {
        try {
            var id = ResourceLocation.parse(formId);
            var item = BuiltInRegistries.ITEM.get(id);
            return item != null && KrcCompat.isFormChangeItem(item);
        } catch (Exception e) {
            return false;
        }
    }
}
