// Stand-in for Minecraft 1.21.1: DamageTypes, keys of the vanilla damage types and their data (put into the shared RegistryAccess).
package net.minecraft.world.damagesource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

/**
 * Only these types exist here; vanilla also has others, such as sweet_berry_bush, dry_out and
 * stalagmite.
 */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    ResourceKey<DamageType> STING = key("sting");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> TRIDENT = key("trident");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> FIREWORKS = key("fireworks");
    ResourceKey<DamageType> FIREBALL = key("fireball");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
    }

    /** Fills the damage type registry of this access (once) and binds the tags vanilla data gives. */
    static void bootstrap(RegistryAccess access) {
        Registry<DamageType> registry = access.registryOrThrow(Registries.DAMAGE_TYPE);
        synchronized (registry) {
            if (registry.containsKey(GENERIC)) return;
        register(registry, IN_FIRE, "inFire", 0.1F);
        register(registry, LIGHTNING_BOLT, "lightningBolt", 0.1F);
        register(registry, ON_FIRE, "onFire", 0.1F);
        register(registry, LAVA, "lava", 0.1F);
        register(registry, HOT_FLOOR, "hotFloor", 0.1F);
        register(registry, IN_WALL, "inWall", 0.1F);
        register(registry, CRAMMING, "cramming", 0.1F);
        register(registry, DROWN, "drown", 0.1F);
        register(registry, STARVE, "starve", 0.0F);
        register(registry, CACTUS, "cactus", 0.1F);
        register(registry, FALL, "fall", 0.1F);
        register(registry, FLY_INTO_WALL, "flyIntoWall", 0.1F);
        register(registry, FELL_OUT_OF_WORLD, "outOfWorld", 0.0F);
        register(registry, GENERIC, "generic", 0.1F);
        register(registry, MAGIC, "magic", 0.0F);
        register(registry, WITHER, "wither", 0.0F);
        register(registry, DRAGON_BREATH, "dragonBreath", 0.1F);
        register(registry, FREEZE, "freeze", 0.1F);
        register(registry, FALLING_BLOCK, "fallingBlock", 0.1F);
        register(registry, FALLING_ANVIL, "anvil", 0.1F);
        register(registry, STING, "sting", 0.1F);
        register(registry, MOB_ATTACK, "mob", 0.1F);
        register(registry, MOB_ATTACK_NO_AGGRO, "mobNoAggro", 0.1F);
        register(registry, PLAYER_ATTACK, "player", 0.1F);
        register(registry, ARROW, "arrow", 0.1F);
        register(registry, TRIDENT, "trident", 0.1F);
        register(registry, MOB_PROJECTILE, "mobProjectile", 0.1F);
        register(registry, FIREWORKS, "fireworks", 0.1F);
        register(registry, FIREBALL, "fireball", 0.1F);
        register(registry, THROWN, "thrown", 0.1F);
        register(registry, INDIRECT_MAGIC, "indirectMagic", 0.0F);
        register(registry, THORNS, "thorns", 0.0F);
        register(registry, EXPLOSION, "explosion", 0.1F);
        register(registry, PLAYER_EXPLOSION, "explosion.player", 0.1F);
        register(registry, SONIC_BOOM, "sonic_boom", 0.1F);
        register(registry, OUTSIDE_BORDER, "outsideBorder", 0.0F);
        register(registry, GENERIC_KILL, "genericKill", 0.0F);
            if (registry instanceof MappedRegistry<DamageType> mapped) {
                // Only this tag gets members here; vanilla data also fills many more damage type
                // tags, such as is_fire, is_projectile and bypasses_armor.
                mapped.addToTag(DamageTypeTags.BYPASSES_INVULNERABILITY, registry.getOrThrow(FELL_OUT_OF_WORLD), registry.getOrThrow(GENERIC_KILL));
            }
        }
    }

    private static void register(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        // Each type gets only a message id and exhaustion; vanilla types also carry damage
        // scaling, a damage effect kind and a death message style.
        Registry.register(registry, key, new DamageType(msgId, exhaustion));
    }
}
