// Stand-in for Minecraft's ParticleOptions: what ServerLevel.sendParticles is given (particles are not drawn here).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
