// Stand-in for the rider mod's GenericRiderKicks: one step of a rider kick (jump, hover, then a dive forward that ends on landing).
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class GenericRiderKicks {
    private static final double JUMP = 0.6;
    private static final int HOVER_FROM = 8;
    private static final double DIVE_FORWARD = 1.0;
    private static final double DIVE_DOWN = -0.6;

    /**
     * Steps the running kick: step 1 jumps, from step 8 the kicker hangs in the air, and from the
     * strike step it dives along its look. The kick ends on landing after the strike step or at
     * its last step.
     */
    public static void genericRiderKick(LivingEntity entity) {
        AbilityUtil.Ability kick = AbilityUtil.ability(AbilityUtil.usedAbility(entity));
        if (kick == null || kick.kind() != AbilityUtil.Kind.KICK || !AbilityUtil.claimStep(entity)) return;
        int step = Math.max(1, AbilityUtil.abilityTick(entity));
        if (step == 1) {
            entity.setDeltaMovement(0.0, JUMP, 0.0);
        } else if (step < kick.strikeStep()) {
            if (step >= HOVER_FROM) {
                entity.setNoGravity(true);
                entity.setDeltaMovement(Vec3.ZERO);
            }
        } else {
            entity.setNoGravity(false);
            Vec3 look = entity.getLookAngle();
            double flat = Math.max(1.0E-4, Math.sqrt(look.x * look.x + look.z * look.z));
            entity.setDeltaMovement(look.x / flat * DIVE_FORWARD, DIVE_DOWN, look.z / flat * DIVE_FORWARD);
        }
        entity.hurtMarked = true;
        entity.resetFallDistance();
        if ((step > kick.strikeStep() && entity.onGround()) || step >= kick.lastStep()) {
            AbilityUtil.endAbility(entity);
        } else {
            entity.setData(AttachmentTypes.ABILITY_TICK, step + 1);
        }
    }
}
