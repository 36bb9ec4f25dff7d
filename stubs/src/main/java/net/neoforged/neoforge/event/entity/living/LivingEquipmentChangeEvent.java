// Stand-in for NeoForge's LivingEquipmentChangeEvent: the stack in an equipment slot changed.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Discards from and to, unlike NeoForge's getFrom and getTo.
 */
public class LivingEquipmentChangeEvent extends LivingEvent {
    private final EquipmentSlot slot;

    public LivingEquipmentChangeEvent(LivingEntity entity, EquipmentSlot slot, ItemStack from, ItemStack to) {
        super(entity);
        this.slot = slot;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }
}
