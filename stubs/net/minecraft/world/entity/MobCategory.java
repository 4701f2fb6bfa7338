// Stand-in for Minecraft 1.21.1: MobCategory, the spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * No spawn caps, unlike vanilla.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    AXOLOTLS,
    UNDERGROUND_WATER_CREATURE,
    WATER_CREATURE,
    WATER_AMBIENT,
    MISC;
}
