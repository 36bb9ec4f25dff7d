// Stand-in for the rider mod's RiderFormChangeItem: a form item that, used while a compatible belt is worn, sets that form into the belt's slot.
package com.kelco.kamenridercraft.item.base_items;

import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A form fits the belts whose item paths it lists. Changing form puts {@link EffectCore#FORM_LOCK}
 * on the user for {@link #FORM_LOCK_TICKS}; while it lasts no form can be changed. The slot
 * abilities name the form's punch (one) and kick (two) abilities, null when the form has none.
 */
public class RiderFormChangeItem extends Item {
    public static final int FORM_LOCK_TICKS = 100;

    private final int slot;
    private final String slotOneAbility;
    private final String slotTwoAbility;
    private final List<String> compatibleBelts;
    private final List<Holder<MobEffect>> effects;

    public RiderFormChangeItem(Item.Properties properties, int slot, String slotOneAbility, String slotTwoAbility,
                               List<String> compatibleBelts, List<Holder<MobEffect>> effects) {
        super(properties);
        this.slot = slot;
        this.slotOneAbility = slotOneAbility;
        this.slotTwoAbility = slotTwoAbility;
        this.compatibleBelts = compatibleBelts;
        this.effects = effects;
    }

    public String getSlotOneAbility() {
        return slotOneAbility;
    }

    public String getSlotTwoAbility() {
        return slotTwoAbility;
    }

    public boolean isCompatible(RiderDriverItem belt) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(belt);
        return key != null && compatibleBelts.contains(key.getPath());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : player.getOffhandItem();
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (level.isClientSide() || !(belt.getItem() instanceof RiderDriverItem driver) || !isCompatible(driver)) {
            return InteractionResultHolder.pass(held);
        }
        if (player.hasEffect(EffectCore.FORM_LOCK)) return InteractionResultHolder.fail(held);
        RiderDriverItem.setFormItem(belt, this, slot);
        RiderDriverItem.setUpdateForm(belt);
        player.addEffect(new MobEffectInstance(EffectCore.FORM_LOCK, FORM_LOCK_TICKS, 0, false, false));
        return InteractionResultHolder.success(held);
    }

    /** Gives the wearer this form's effects for two seconds (renewed every second while worn). */
    void applyEffects(LivingEntity wearer) {
        for (Holder<MobEffect> effect : effects) {
            wearer.addEffect(new MobEffectInstance(effect, 40, 0, false, false));
        }
    }
}
