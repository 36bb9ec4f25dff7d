// Stand-in for the rider mod's AbilityHitDetection: from its strike step on, a kick or punch hits the living entities in its path, then bounces the user back and ends.
package com.kelco.kamenridercraft.abilities.hit_handling;

import com.kelco.kamenridercraft.abilities.AbilityUtil;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AbilityHitDetection {
    private static final double REACH = 0.6;

    public static void detectHit(LivingEntity user) {
        String used = AbilityUtil.usedAbility(user);
        AbilityUtil.Ability ability = AbilityUtil.ability(used);
        if (ability == null || ability.kind() == AbilityUtil.Kind.SKILL) return;
        // ABILITY_TICK is the next step, so the step just run is one less.
        if (AbilityUtil.abilityTick(user) - 1 < ability.strikeStep()) return;
        AABB box = user.getBoundingBox().expandTowards(user.getDeltaMovement()).inflate(REACH);
        List<LivingEntity> hits = user.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != user && e.isAlive() && !e.isSpectator());
        if (hits.isEmpty()) return;
        for (LivingEntity hit : hits) {
            if (ability.kind() == AbilityUtil.Kind.KICK) AbilityHitProcessing.kickHit(user, hit, used);
            else AbilityHitProcessing.punchHit(user, hit, used);
        }
        Vec3 look = user.getLookAngle();
        user.setDeltaMovement(-look.x * 0.4, 0.4, -look.z * 0.4);
        user.hurtMarked = true;
        AbilityUtil.endAbility(user);
    }
}
