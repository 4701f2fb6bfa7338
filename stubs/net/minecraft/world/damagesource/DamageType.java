// Stand-in for Minecraft 1.21.1: DamageType, a data-driven kind of damage.
package net.minecraft.world.damagesource;

/**
 * Minecraft's record also holds scaling, effects and a death message type.
 */
public record DamageType(String msgId, float exhaustion) {
}
