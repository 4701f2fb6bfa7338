// Stand-in for Minecraft 1.21.1: ParticleType, a registered kind of particle.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is ignored here, while the game's ParticleType keeps it for getOverrideLimiter().
     */
    protected ParticleType(boolean overrideLimiter) {
    }
}
