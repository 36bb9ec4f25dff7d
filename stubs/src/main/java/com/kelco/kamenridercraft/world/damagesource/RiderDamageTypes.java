// Stand-in for the rider mod's damage types: the rider kick damage type, registered into the damage type registry.
package com.kelco.kamenridercraft.world.damagesource;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RiderDamageTypes {
    public static final ResourceKey<DamageType> RIDER_KICK = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath(KamenRiderCraftCore.MOD_ID, "rider_kick"));

    public static final DeferredRegister<DamageType> DAMAGE_TYPES =
            DeferredRegister.create(Registries.DAMAGE_TYPE, KamenRiderCraftCore.MOD_ID);

    static {
        DAMAGE_TYPES.register(RIDER_KICK.location().getPath(), () -> new DamageType("rider_kick", 0.1F));
    }
}
