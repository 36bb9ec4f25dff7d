// Stand-in for the rider mod's RiderDriverItem: a rider belt worn on the feet that names its armour set and base form and keeps the chosen forms in the stack's custom data.
package com.kelco.kamenridercraft.item.base_items;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Form slots are numbered from 1. Slot n holds the id of the form item set into it
 * ({@code form_slot_<n>} in the custom data); an unset slot reads as that slot's base form.
 */
public class RiderDriverItem extends Item {
    private static final String SLOT_KEY = "form_slot_";
    private static final String UPDATE_KEY = "update_form";

    public final String riderName;
    public final Item helmet;
    public final Item chestplate;
    public final Item leggings;
    /** Base form of slot 1, the form the belt starts in. */
    public final Item baseFormItem;
    /** Form the armour shows before any form is chosen; the base form here. */
    public final Item armorFormItem;
    /** Base forms of slots 2 and up (none for the one-slot belts registered here). */
    private final List<Item> extraBaseFormItem = new ArrayList<>();
    public final int numBaseFormItems;

    public RiderDriverItem(Item.Properties properties, String riderName, Item baseFormItem,
                           Item helmet, Item chestplate, Item leggings) {
        super(properties);
        this.riderName = riderName;
        this.baseFormItem = baseFormItem;
        this.armorFormItem = baseFormItem;
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        this.numBaseFormItems = 1 + extraBaseFormItem.size();
    }

    /** The form in the belt's slot, its base form when unset, null for a slot the belt lacks. */
    public static Item getFormItem(ItemStack belt, int slot) {
        if (belt.isEmpty() || !(belt.getItem() instanceof RiderDriverItem driver)
                || slot < 1 || slot > driver.numBaseFormItems) return null;
        String id = tag(belt).getString(SLOT_KEY + slot);
        ResourceLocation key = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        Item set = key == null ? null : BuiltInRegistries.ITEM.get(key);
        if (set != null && set != Items.AIR) return set;
        return slot == 1 ? driver.baseFormItem : driver.extraBaseFormItem.get(slot - 2);
    }

    public static void setFormItem(ItemStack belt, Item form, int slot) {
        CompoundTag tag = tag(belt);
        tag.putString(SLOT_KEY + slot, BuiltInRegistries.ITEM.getKey(form).toString());
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Marks the belt so the worn armour takes on the new form. */
    public static void setUpdateForm(ItemStack belt) {
        CompoundTag tag = tag(belt);
        tag.putBoolean(UPDATE_KEY, true);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Empties every form slot, so the belt is back in its base forms. */
    public static void resetFormItem(ItemStack belt) {
        if (!(belt.getItem() instanceof RiderDriverItem driver)) return;
        CompoundTag tag = tag(belt);
        for (int slot = 1; slot <= driver.numBaseFormItems; slot++) tag.putString(SLOT_KEY + slot, "");
        tag.putBoolean(UPDATE_KEY, true);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Once a second, an entity wearing a belt and all three pieces of its armour gets the effects
     * of the form in slot 1.
     */
    public static void tickWearer(LivingEntity wearer) {
        if (wearer.tickCount % 20 != 0) return;
        ItemStack feet = wearer.getItemBySlot(EquipmentSlot.FEET);
        if (!(feet.getItem() instanceof RiderDriverItem driver)) return;
        if (wearer.getItemBySlot(EquipmentSlot.HEAD).getItem() != driver.helmet
                || wearer.getItemBySlot(EquipmentSlot.CHEST).getItem() != driver.chestplate
                || wearer.getItemBySlot(EquipmentSlot.LEGS).getItem() != driver.leggings) return;
        if (getFormItem(feet, 1) instanceof RiderFormChangeItem form) form.applyEffects(wearer);
    }

    private static CompoundTag tag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }
}
