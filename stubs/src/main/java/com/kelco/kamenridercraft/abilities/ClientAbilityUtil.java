// Stand-in for the rider mod's ClientAbilityUtil: the HUD icon of an ability.
package com.kelco.kamenridercraft.abilities;

import net.minecraft.resources.ResourceLocation;

public final class ClientAbilityUtil {
    /** The icon texture of a known ability, null for any other id. */
    public static ResourceLocation returnAbilityIcon(String abilityId) {
        if (AbilityUtil.ability(abilityId) == null) return null;
        return ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/gui/ability/" + abilityId + ".png");
    }
}
