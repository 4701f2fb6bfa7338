// Stand-in for Minecraft 1.21.1: MobEffectCategory, whether an effect is good or bad.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
