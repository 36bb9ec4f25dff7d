package com.example.generichenshin.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Status effect {@code generic_henshin:penalty_cooldown}: shows the player how long the penalty
 * equip lock lasts (applied by {@code PenaltyService}) and the item-wheel cooldown (applied by
 * {@code ItemWheelData}). It has no behaviour of its own; the locks are kept by those services'
 * timers, the effect is only the visible icon and timer.
 */
public class PenaltyCooldownEffect extends MobEffect {
    /** Dark red, the colour of the icon's particles. */
    private static final int COLOR = 0x8B1A1A;

    public PenaltyCooldownEffect() {
        // Harmful is only its category. The effect does nothing itself, so removing it does not
        // lift the penalty lock.
        super(MobEffectCategory.HARMFUL, COLOR);
    }
}
