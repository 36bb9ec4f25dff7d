// Stand-in for the rider mod's particle registry: the electric spark particle.
package com.kelco.kamenridercraft.particle;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, KamenRiderCraftCore.MOD_ID);

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ELECTRIC_SPARK_PARTICLES =
            PARTICLE_TYPES.register("electric_spark_particles", () -> new SimpleParticleType(false));
}
