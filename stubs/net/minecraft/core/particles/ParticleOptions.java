// Stand-in for Minecraft 1.21.1: ParticleOptions, a particle to show (particles themselves draw nothing here).
package net.minecraft.core.particles;

/**
 * Declares no methods here, while the game's interface requires getType().
 */
public interface ParticleOptions {
}
