// Stand-in for the rider mod's WRiderKicks: the Joker memory kick, started (if not running) and stepped like a rider kick.
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;

public final class WRiderKicks {
    public static void jokerMemoryKick(LivingEntity entity) {
        if (!"joker_memory_kick".equals(AbilityUtil.usedAbility(entity))) {
            entity.setData(AttachmentTypes.USED_ABILITY, "joker_memory_kick");
            entity.setData(AttachmentTypes.ABILITY_TICK, 1);
        }
        GenericRiderKicks.genericRiderKick(entity);
    }
}
