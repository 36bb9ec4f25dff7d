// Stand-in for the rider mod's AbilityHitProcessing: the damage and knockback of a kick or punch hit (rider kick damage type).
package com.kelco.kamenridercraft.abilities.hit_handling;

import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Damage is the base (10 for a kick, 6 for a punch) plus 1 per level of the user's PUNCH effect.
 * The target is pushed away along the user's look; a target left under a third of its health gets
 * the EXPLODE effect.
 */
public final class AbilityHitProcessing {
    private static final float KICK_DAMAGE = 10.0F;
    private static final float PUNCH_DAMAGE = 6.0F;

    public static void kickHit(LivingEntity user, LivingEntity hit, String abilityName) {
        strike(user, hit, KICK_DAMAGE, 1.2);
    }

    public static void punchHit(LivingEntity user, LivingEntity hit, String abilityName) {
        strike(user, hit, PUNCH_DAMAGE, 0.8);
    }

    private static void strike(LivingEntity user, LivingEntity hit, float base, double push) {
        float amount = base;
        MobEffectInstance punch = user.getEffect(EffectCore.PUNCH);
        if (punch != null) amount += punch.getAmplifier() + 1;
        hit.hurt(new DamageSource(user.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RiderDamageTypes.RIDER_KICK), user, user), amount);
        Vec3 look = user.getLookAngle();
        hit.push(look.x * push, 0.3, look.z * push);
        hit.hurtMarked = true;
        if (hit.isAlive() && hit.getHealth() < hit.getMaxHealth() / 3.0F) {
            hit.addEffect(new MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
        }
    }
}
