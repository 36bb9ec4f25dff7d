// Stand-in for the rider mod's WizardRiderKicks: the flame wizard kick, started (if not running) and stepped like a rider kick.
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;

public final class WizardRiderKicks {
    public static void flameWizardKick(LivingEntity entity) {
        if (!"wizard_kick_flame".equals(AbilityUtil.usedAbility(entity))) {
            entity.setData(AttachmentTypes.USED_ABILITY, "wizard_kick_flame");
            entity.setData(AttachmentTypes.ABILITY_TICK, 1);
        }
        GenericRiderKicks.genericRiderKick(entity);
    }
}
