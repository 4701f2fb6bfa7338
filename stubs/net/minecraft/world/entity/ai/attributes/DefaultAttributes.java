// Stand-in for Minecraft 1.21.1: DefaultAttributes, the AttributeSupplier registered per entity type (vanilla ones here, mod ones put by EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        put(EntityType.PLAYER, Player.createAttributes().build());
        put(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0).build());
        put(EntityType.WANDERING_TRADER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        // The helpers set only health, speed and damage, so extras that vanilla gives some types
        // (such as follow range and armor for zombies) keep their default base values here.
        monster(EntityType.ZOMBIE, 20, 0.23, 3);
        monster(EntityType.HUSK, 20, 0.23, 3);
        monster(EntityType.DROWNED, 20, 0.23, 3);
        monster(EntityType.ZOMBIE_VILLAGER, 20, 0.23, 3);
        monster(EntityType.SKELETON, 20, 0.25, 2);
        monster(EntityType.STRAY, 20, 0.25, 2);
        monster(EntityType.WITHER_SKELETON, 20, 0.25, 2);
        monster(EntityType.CREEPER, 20, 0.25, 2);
        monster(EntityType.SPIDER, 16, 0.3, 2);
        monster(EntityType.CAVE_SPIDER, 12, 0.3, 2);
        monster(EntityType.ENDERMAN, 40, 0.3, 7);
        monster(EntityType.WITCH, 26, 0.25, 2);
        monster(EntityType.PILLAGER, 24, 0.35, 5);
        monster(EntityType.VINDICATOR, 24, 0.35, 5);
        monster(EntityType.EVOKER, 24, 0.5, 2);
        monster(EntityType.RAVAGER, 100, 0.3, 12);
        monster(EntityType.SLIME, 16, 0.2, 2);
        monster(EntityType.MAGMA_CUBE, 16, 0.2, 2);
        monster(EntityType.BLAZE, 20, 0.23, 6);
        monster(EntityType.GHAST, 10, 0.7, 2);
        monster(EntityType.PHANTOM, 20, 0.7, 2);
        monster(EntityType.SILVERFISH, 8, 0.25, 1);
        monster(EntityType.GUARDIAN, 30, 0.5, 6);
        monster(EntityType.PIGLIN, 16, 0.35, 5);
        monster(EntityType.ZOMBIFIED_PIGLIN, 20, 0.23, 5);
        monster(EntityType.WARDEN, 500, 0.3, 30);
        monster(EntityType.WITHER, 300, 0.6, 2);
        monster(EntityType.ENDER_DRAGON, 200, 0.7, 2);
        animal(EntityType.COW, 10, 0.2);
        animal(EntityType.MOOSHROOM, 10, 0.2);
        animal(EntityType.SHEEP, 8, 0.23);
        animal(EntityType.PIG, 10, 0.25);
        animal(EntityType.CHICKEN, 4, 0.25);
        animal(EntityType.RABBIT, 3, 0.3);
        animal(EntityType.FOX, 10, 0.3);
        animal(EntityType.GOAT, 10, 0.2);
        animal(EntityType.BEE, 10, 0.3);
        animal(EntityType.TURTLE, 30, 0.25);
        animal(EntityType.PANDA, 20, 0.15);
        animal(EntityType.POLAR_BEAR, 30, 0.25);
        animal(EntityType.WOLF, 8, 0.3);
        animal(EntityType.CAT, 10, 0.3);
        animal(EntityType.OCELOT, 10, 0.3);
        animal(EntityType.PARROT, 6, 0.2);
        animal(EntityType.HORSE, 22, 0.225);
        animal(EntityType.DONKEY, 22, 0.175);
        animal(EntityType.MULE, 22, 0.175);
        animal(EntityType.LLAMA, 22, 0.175);
        animal(EntityType.CAMEL, 32, 0.09);
        animal(EntityType.AXOLOTL, 14, 1.0);
        animal(EntityType.FROG, 10, 1.0);
        animal(EntityType.SQUID, 10, 0.7);
        animal(EntityType.COD, 3, 0.7);
        animal(EntityType.SALMON, 3, 0.7);
        animal(EntityType.BAT, 6, 0.7);
        put(EntityType.IRON_GOLEM, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100.0).add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.ATTACK_DAMAGE, 15.0).build());
        put(EntityType.SNOW_GOLEM, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 4.0).add(Attributes.MOVEMENT_SPEED, 0.2).build());
    }

    private DefaultAttributes() {
    }

    private static void monster(EntityType<?> type, double health, double speed, double damage) {
        put(type, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, damage).build());
    }

    private static void animal(EntityType<?> type, double health, double speed) {
        put(type, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed).build());
    }

    /** Entry point for EntityAttributeCreationEvent (and the host): the supplier living entities of the type are built from. */
    public static synchronized void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static synchronized AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // An unregistered type throws in this stub, whereas Minecraft's lookup returns null.
        if (supplier == null) throw new IllegalStateException("No attributes registered for entity type " + type);
        return supplier;
    }
}
