// Stand-in for Minecraft 1.21.1: Enchantments, keys of the vanilla enchantments and their data (put into the shared RegistryAccess).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Enchantments {
    ResourceKey<Enchantment> PROTECTION = key("protection");
    ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection");
    ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling");
    ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection");
    ResourceKey<Enchantment> RESPIRATION = key("respiration");
    ResourceKey<Enchantment> AQUA_AFFINITY = key("aqua_affinity");
    ResourceKey<Enchantment> THORNS = key("thorns");
    ResourceKey<Enchantment> DEPTH_STRIDER = key("depth_strider");
    ResourceKey<Enchantment> FROST_WALKER = key("frost_walker");
    ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    ResourceKey<Enchantment> SOUL_SPEED = key("soul_speed");
    ResourceKey<Enchantment> SWIFT_SNEAK = key("swift_sneak");
    ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    ResourceKey<Enchantment> SMITE = key("smite");
    ResourceKey<Enchantment> BANE_OF_ARTHROPODS = key("bane_of_arthropods");
    ResourceKey<Enchantment> KNOCKBACK = key("knockback");
    ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect");
    ResourceKey<Enchantment> LOOTING = key("looting");
    ResourceKey<Enchantment> SWEEPING_EDGE = key("sweeping_edge");
    ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    ResourceKey<Enchantment> FORTUNE = key("fortune");
    ResourceKey<Enchantment> POWER = key("power");
    ResourceKey<Enchantment> PUNCH = key("punch");
    ResourceKey<Enchantment> FLAME = key("flame");
    ResourceKey<Enchantment> INFINITY = key("infinity");
    ResourceKey<Enchantment> LUCK_OF_THE_SEA = key("luck_of_the_sea");
    ResourceKey<Enchantment> LURE = key("lure");
    ResourceKey<Enchantment> LOYALTY = key("loyalty");
    ResourceKey<Enchantment> IMPALING = key("impaling");
    ResourceKey<Enchantment> RIPTIDE = key("riptide");
    ResourceKey<Enchantment> CHANNELING = key("channeling");
    ResourceKey<Enchantment> MULTISHOT = key("multishot");
    ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");
    ResourceKey<Enchantment> PIERCING = key("piercing");
    ResourceKey<Enchantment> DENSITY = key("density");
    ResourceKey<Enchantment> BREACH = key("breach");
    ResourceKey<Enchantment> WIND_BURST = key("wind_burst");
    ResourceKey<Enchantment> MENDING = key("mending");
    ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");

    private static ResourceKey<Enchantment> key(String id) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
    }

    /** Fills the enchantment registry of this access once (vanilla's data pack content). */
    static void bootstrap(RegistryAccess access) {
        Registry<Enchantment> registry = access.registryOrThrow(Registries.ENCHANTMENT);
        synchronized (registry) {
            if (registry.containsKey(SHARPNESS)) return;
            register(registry, PROTECTION, 10, 4, 1, 11, 11, "armor", false, false);
            register(registry, FIRE_PROTECTION, 5, 4, 10, 8, 8, "armor", false, false);
            register(registry, FEATHER_FALLING, 5, 4, 5, 6, 6, "feet", false, false);
            register(registry, BLAST_PROTECTION, 2, 4, 5, 8, 8, "armor", false, false);
            register(registry, PROJECTILE_PROTECTION, 5, 4, 3, 6, 6, "armor", false, false);
            register(registry, RESPIRATION, 2, 3, 10, 10, 30, "head", false, false);
            register(registry, AQUA_AFFINITY, 2, 1, 1, 0, 40, "head", false, false);
            register(registry, THORNS, 1, 3, 10, 20, 50, "chest", false, false);
            register(registry, DEPTH_STRIDER, 2, 3, 10, 10, 15, "feet", false, false);
            register(registry, FROST_WALKER, 2, 2, 10, 10, 15, "feet", true, false);
            register(registry, BINDING_CURSE, 1, 1, 25, 0, 25, "armor", true, true);
            register(registry, SOUL_SPEED, 1, 3, 10, 10, 15, "feet", true, false);
            register(registry, SWIFT_SNEAK, 1, 3, 25, 25, 50, "legs", true, false);
            register(registry, SHARPNESS, 10, 5, 1, 11, 20, "sword", false, false);
            register(registry, SMITE, 5, 5, 5, 8, 20, "sword", false, false);
            register(registry, BANE_OF_ARTHROPODS, 5, 5, 5, 8, 20, "sword", false, false);
            register(registry, KNOCKBACK, 5, 2, 5, 20, 50, "sword", false, false);
            register(registry, FIRE_ASPECT, 2, 2, 10, 20, 50, "sword", false, false);
            register(registry, LOOTING, 2, 3, 15, 9, 50, "sword", false, false);
            register(registry, SWEEPING_EDGE, 2, 3, 5, 9, 15, "sword", false, false);
            register(registry, EFFICIENCY, 10, 5, 1, 10, 50, "digger", false, false);
            register(registry, SILK_TOUCH, 1, 1, 15, 0, 50, "digger", false, false);
            register(registry, UNBREAKING, 5, 3, 5, 8, 50, "durability", false, false);
            register(registry, FORTUNE, 2, 3, 15, 9, 50, "digger", false, false);
            register(registry, POWER, 10, 5, 1, 10, 15, "bow", false, false);
            register(registry, PUNCH, 2, 2, 12, 20, 25, "bow", false, false);
            register(registry, FLAME, 2, 1, 20, 0, 30, "bow", false, false);
            register(registry, INFINITY, 1, 1, 20, 0, 30, "bow", false, false);
            register(registry, LUCK_OF_THE_SEA, 2, 3, 15, 9, 50, "fishing", false, false);
            register(registry, LURE, 2, 3, 15, 9, 50, "fishing", false, false);
            // Loyalty, riptide, channeling, multishot, quick charge and piercing get a maximum
            // cost of minimum plus span here. Vanilla instead fixes their maximum cost at 50 for
            // every level, so higher table levels can roll them here where vanilla would not. For
            // example, channeling accepts up to 75 here rather than 50.
            register(registry, LOYALTY, 5, 3, 12, 7, 50, "trident", false, false);
            register(registry, IMPALING, 2, 5, 1, 8, 20, "trident", false, false);
            register(registry, RIPTIDE, 2, 3, 17, 7, 50, "trident", false, false);
            register(registry, CHANNELING, 1, 1, 25, 0, 50, "trident", false, false);
            register(registry, MULTISHOT, 2, 1, 20, 0, 50, "crossbow", false, false);
            register(registry, QUICK_CHARGE, 5, 3, 12, 20, 50, "crossbow", false, false);
            register(registry, PIERCING, 10, 4, 1, 10, 50, "crossbow", false, false);
            register(registry, DENSITY, 5, 5, 5, 8, 20, "mace", false, false);
            register(registry, BREACH, 2, 4, 15, 9, 50, "mace", false, false);
            register(registry, WIND_BURST, 2, 3, 15, 9, 50, "mace", true, false);
            register(registry, MENDING, 2, 1, 25, 25, 50, "durability", true, false);
            register(registry, VANISHING_CURSE, 1, 1, 25, 0, 25, "durability", true, true);
        }
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int weight, int maxLevel, int minBase,
                                 int minPerLevel, int maxSpan, String slots, boolean treasure, boolean curse) {
        Component description = Component.translatable("enchantment." + key.location().getNamespace() + "." + key.location().getPath());
        Registry.register(registry, key, new Enchantment(description, weight, maxLevel, minBase, minPerLevel, maxSpan, slots, treasure, curse));
    }
}
