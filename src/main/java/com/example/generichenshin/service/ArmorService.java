package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Puts a belt's armour set on the player and takes it off again.
 *
 * <p>The set is the three items the KRC belt names in its {@code helmet}, {@code chestplate} and
 * {@code leggings} fields (read through {@link KrcCompat}); they go to HEAD, CHEST and LEGS, while
 * the belt itself stays on FEET. Whatever a slot held before is moved into the inventory, and
 * dropped at the player's feet when the inventory is full, so nothing is lost.
 *
 * <p>The two {@link Component} methods return null on success, else the message to show the
 * player; on failure they change nothing.
 */
public final class ArmorService {
    /**
     * Index i matches armorSet: 0 helmet, 1 chestplate, 2 leggings. FEET is left out because the
     * belt is worn there.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS};

    private ArmorService() {}

    /**
     * Dresses the player in the belt's armour set. A piece already worn stays; a piece found in
     * the inventory is moved onto the body (so switching forms after taking the armour off never
     * duplicates it); any other piece is created new.
     */
    @Nullable
    public static Component summonArmor(ServerPlayer player, Item belt) {
        Component error = checkBelt(belt);
        if (error != null) return error;
        Item[] set = armorSet(belt);
        for (int i = 0; i < SLOTS.length; i++) {
            // A matching piece already worn stays put, so nothing is stowed or duplicated.
            if (isWorn(player, SLOTS[i], set[i])) continue;
            ItemStack piece = takeFromInventory(player, set[i]);
            // The inventory copy is preferred to a new stack, so the piece taken off earlier is
            // the one put back on.
            putOn(player, SLOTS[i], piece.isEmpty() ? new ItemStack(set[i]) : piece);
        }
        // The guard skips building the name strings when debug logging is off.
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("ArmorService: {} summoned the armour of {}",
                    player.getName().getString(), belt.getDescriptionId());
        }
        return null;
    }

    /**
     * Moves the belt's armour set from the inventory onto the body. Every piece that is not worn
     * must be in the inventory; if one is missing, nothing moves and the message says so.
     */
    @Nullable
    public static Component equipFromInventory(ServerPlayer player, Item belt) {
        Component error = checkBelt(belt);
        if (error != null) return error;
        Item[] set = armorSet(belt);
        // Checked for every piece first, so a missing piece leaves the player as they were.
        for (int i = 0; i < SLOTS.length; i++) {
            if (!isWorn(player, SLOTS[i], set[i]) && findInInventory(player, set[i]) < 0) {
                return Component.translatable("message.generic_henshin.armor_not_in_inventory");
            }
        }
        // Second pass; the pieces found in the inventory above are taken and worn here.
        for (int i = 0; i < SLOTS.length; i++) {
            if (isWorn(player, SLOTS[i], set[i])) continue;
            putOn(player, SLOTS[i], takeFromInventory(player, set[i]));
        }
        return null;
    }

    /** True when all three pieces of the belt's armour set are worn in their slots. */
    public static boolean isWearingFullArmor(ServerPlayer player, Item belt) {
        // A null or non-belt item counts as not wearing the set, as does a null piece below.
        if (belt == null || !KrcCompat.isBelt(belt)) return false;
        Item[] set = armorSet(belt);
        for (int i = 0; i < SLOTS.length; i++) {
            if (set[i] == null || !isWorn(player, SLOTS[i], set[i])) return false;
        }
        return true;
    }

    /**
     * Moves every worn piece of the belt's armour set into the inventory (or to the ground when
     * it is full). Pieces of other sets and the belt stay where they are.
     */
    public static void unequipArmorToInventory(ServerPlayer player, Item belt) {
        if (belt == null || !KrcCompat.isBelt(belt)) return;
        Item[] set = armorSet(belt);
        for (int i = 0; i < SLOTS.length; i++) {
            // Only pieces of this set leave their slots; a slot holding anything else is skipped.
            if (set[i] == null || !isWorn(player, SLOTS[i], set[i])) continue;
            ItemStack worn = player.getItemBySlot(SLOTS[i]);
            // The slot is emptied before stowing, so the stack is never in both the slot and the
            // inventory.
            player.setItemSlot(SLOTS[i], ItemStack.EMPTY);
            stow(player, worn);
        }
    }

    /** The message for a belt whose armour set cannot be read, or null when it can. */
    @Nullable
    private static Component checkBelt(Item belt) {
        // KRC is checked first, so without it the message is no_krc even for a null belt.
        if (!KrcCompat.ensureInit()) return Component.translatable("message.generic_henshin.no_krc");
        if (belt == null || !KrcCompat.isBelt(belt)) return Component.translatable("message.generic_henshin.no_belt");
        // Any null piece rejects the whole set, so callers can use set[i] without null checks.
        for (Item piece : armorSet(belt)) {
            if (piece == null) return Component.translatable("message.generic_henshin.no_armor_set");
        }
        return null;
    }

    /** Helmet, chestplate and leggings of the belt, in the order of {@link #SLOTS}. */
    private static Item[] armorSet(Item belt) {
        return new Item[]{
                KrcCompat.getBeltHelmet(belt),
                KrcCompat.getBeltChestplate(belt),
                KrcCompat.getBeltLeggings(belt)
        };
    }

    private static boolean isWorn(ServerPlayer player, EquipmentSlot slot, Item piece) {
        ItemStack worn = player.getItemBySlot(slot);
        // Compares the item type only, so any stack of that item counts as worn.
        return !worn.isEmpty() && worn.getItem() == piece;
    }

    /** Index of the first inventory slot holding the piece, or -1. */
    private static int findInInventory(ServerPlayer player, Item piece) {
        Inventory inv = player.getInventory();
        // Scans every container slot in index order and returns the first match.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == piece) return i;
        }
        return -1;
    }

    /** Removes the piece from the inventory and returns it, or EMPTY when it is not there. */
    private static ItemStack takeFromInventory(ServerPlayer player, Item piece) {
        int index = findInInventory(player, piece);
        if (index < 0) return ItemStack.EMPTY;
        Inventory inv = player.getInventory();
        ItemStack stack = inv.getItem(index);
        // The whole stack leaves the slot; a stack of several items is worn whole.
        inv.setItem(index, ItemStack.EMPTY);
        return stack;
    }

    /** Wears the stack in the slot; what the slot held goes to the inventory. */
    private static void putOn(ServerPlayer player, EquipmentSlot slot, ItemStack stack) {
        ItemStack previous = player.getItemBySlot(slot);
        player.setItemSlot(slot, stack);
        // If the inventory is full, the old piece is dropped rather than lost.
        if (!previous.isEmpty()) stow(player, previous);
    }

    /** Puts the stack into the inventory, or drops it at the player's feet when it does not fit. */
    private static void stow(ServerPlayer player, ItemStack stack) {
        // add returns false when the stack does not fit, and what is left of it is dropped.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
