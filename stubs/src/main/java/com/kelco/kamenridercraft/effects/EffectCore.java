// Stand-in for the rider mod's effect registry: the effects the mod reads, filters or applies (form lock, form timeout, flying, glide, explode, punch).
package com.kelco.kamenridercraft.effects;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * FORM_LOCK is put on a rider who just changed form (no form change while it lasts); FLYING is
 * given by winged forms; the others are markers read by whoever applies them (PUNCH's amplifier
 * adds kick and punch damage).
 */
public final class EffectCore {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, KamenRiderCraftCore.MOD_ID);

    public static final DeferredHolder<MobEffect, MobEffect> FORM_LOCK = effect("form_lock", MobEffectCategory.NEUTRAL, 0x7F7F7F);
    public static final DeferredHolder<MobEffect, MobEffect> FORM_TIMEOUT = effect("form_timeout", MobEffectCategory.NEUTRAL, 0x3F3F3F);
    public static final DeferredHolder<MobEffect, MobEffect> FLYING = effect("flying", MobEffectCategory.BENEFICIAL, 0xC0E0FF);
    public static final DeferredHolder<MobEffect, MobEffect> GLIDE = effect("glide", MobEffectCategory.BENEFICIAL, 0xA0C0E0);
    public static final DeferredHolder<MobEffect, MobEffect> EXPLODE = effect("explode", MobEffectCategory.HARMFUL, 0xFF4000);
    public static final DeferredHolder<MobEffect, MobEffect> PUNCH = effect("punch", MobEffectCategory.BENEFICIAL, 0xC00000);

    private static DeferredHolder<MobEffect, MobEffect> effect(String id, MobEffectCategory category, int color) {
        return MOB_EFFECTS.register(id, () -> new MobEffect(category, color) {});
    }
}
