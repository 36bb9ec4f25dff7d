// Stand-in for the rider mod's GenericRiderPunches: one step of a rider punch (a hop, unless a ground punch, then a lunge forward).
package com.kelco.kamenridercraft.abilities.punches;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class GenericRiderPunches {
    private static final double HOP = 0.42;
    private static final double LUNGE = 0.9;

    /** Steps the running punch: step 1 hops (not for "ground_rider_punch"), from the strike step the user lunges along its look; it ends at its last step. */
    public static void genericRiderPunch(LivingEntity entity) {
        String used = AbilityUtil.usedAbility(entity);
        AbilityUtil.Ability punch = AbilityUtil.ability(used);
        if (punch == null || punch.kind() != AbilityUtil.Kind.PUNCH || !AbilityUtil.claimStep(entity)) return;
        int step = Math.max(1, AbilityUtil.abilityTick(entity));
        if (step == 1 && !"ground_rider_punch".equals(used)) {
            entity.setDeltaMovement(0.0, HOP, 0.0);
            entity.hurtMarked = true;
        } else if (step >= punch.strikeStep()) {
            Vec3 look = entity.getLookAngle();
            double flat = Math.max(1.0E-4, Math.sqrt(look.x * look.x + look.z * look.z));
            entity.setDeltaMovement(look.x / flat * LUNGE, entity.getDeltaMovement().y, look.z / flat * LUNGE);
            entity.hurtMarked = true;
        }
        if (step >= punch.lastStep()) AbilityUtil.endAbility(entity);
        else entity.setData(AttachmentTypes.ABILITY_TICK, step + 1);
    }
}
