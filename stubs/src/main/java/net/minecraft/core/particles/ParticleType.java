// Stand-in for Minecraft's ParticleType: a registered kind of particle (registry BuiltInRegistries.PARTICLE_TYPE).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{overrideLimiter=" + overrideLimiter + "}"; }
}
