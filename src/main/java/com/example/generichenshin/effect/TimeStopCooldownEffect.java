package com.example.generichenshin.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Status effect {@code generic_henshin:timestop_cooldown}: shows how long Zi-O's time stop stays
 * unavailable (applied by {@code ZioTimeStopService.applyCooldownEffect}). It has no behaviour of
 * its own; the lock is kept by the service's timer, the effect is only the visible icon and timer.
 */
public class TimeStopCooldownEffect extends MobEffect {
    /** Clock gold, the colour of the icon's particles. */
    private static final int COLOR = 0xC8A040;

    public TimeStopCooldownEffect() {
        // Harmful is only its category. The effect does nothing itself, so removing it does not
        // end the time-stop lock.
        super(MobEffectCategory.HARMFUL, COLOR);
    }
}
