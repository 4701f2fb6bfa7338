// Stand-in for Minecraft 1.21.1: ParticleTypes, the vanilla particle types (registered on class load).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Holds only a few of the vanilla particle types, each registered as a SimpleParticleType with
 * overrideLimiter false; the game's class defines many more, including types with options such as
 * dust.
 */
public final class ParticleTypes {
    public static final SimpleParticleType POOF = register("poof");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager");
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType HEART = register("heart");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType ENCHANT = register("enchant");
    public static final SimpleParticleType ENCHANTED_HIT = register("enchanted_hit");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType FIREWORK = register("firework");
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType WITCH = register("witch");
    public static final SimpleParticleType NOTE = register("note");
    public static final SimpleParticleType COMPOSTER = register("composter");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");
    public static final SimpleParticleType WAX_ON = register("wax_on");
    public static final SimpleParticleType SCRAPE = register("scrape");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String id) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, new SimpleParticleType(false));
    }
}
