// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar) and the selected hotbar slot, which is the main hand.
// Armour and the offhand live in the player's equipment slots (LivingEntity), not here.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    public final Player player;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return INVENTORY_SIZE; }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < INVENTORY_SIZE ? items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    /** The main-hand stack: the selected hotbar slot. */
    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items[selected] : ItemStack.EMPTY;
    }

    /**
     * Adds the stack: first tops up stacks of the same item and data, then puts what is left (the stack object itself)
     * into the first empty slot. Returns false when it did not all fit (the stack keeps what is left).
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack s : items) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move);
                stack.shrink(move);
                if (stack.isEmpty()) return true;
            }
        }
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (items[i].isEmpty()) {
                // The given stack is stored itself and keeps its count; the game stores a copy and
                // empties the given stack.
                items[i] = stack;
                return true;
            }
        }
        return false;
    }

    /** How many of the item the player carries: the 36 slots plus the armour and offhand slots. */
    public int countItem(Item item) {
        int count = 0;
        for (ItemStack s : items) {
            if (s.is(item)) count += s.getCount();
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.MAINHAND) continue;
            ItemStack s = player.getItemBySlot(slot);
            if (s.is(item)) count += s.getCount();
        }
        return count;
    }
}
