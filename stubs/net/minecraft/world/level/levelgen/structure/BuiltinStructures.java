// Stand-in for Minecraft 1.21.1: BuiltinStructures, the vanilla structure keys; bootstrap() puts the structures and their tags in the shared registry access.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class BuiltinStructures {
    public static final ResourceKey<Structure> VILLAGE_PLAINS = key("village_plains");
    public static final ResourceKey<Structure> VILLAGE_DESERT = key("village_desert");
    public static final ResourceKey<Structure> VILLAGE_SAVANNA = key("village_savanna");
    public static final ResourceKey<Structure> VILLAGE_SNOWY = key("village_snowy");
    public static final ResourceKey<Structure> VILLAGE_TAIGA = key("village_taiga");
    public static final ResourceKey<Structure> PILLAGER_OUTPOST = key("pillager_outpost");
    public static final ResourceKey<Structure> MANSION = key("mansion");
    public static final ResourceKey<Structure> DESERT_PYRAMID = key("desert_pyramid");
    public static final ResourceKey<Structure> JUNGLE_PYRAMID = key("jungle_pyramid");
    public static final ResourceKey<Structure> SWAMP_HUT = key("swamp_hut");
    public static final ResourceKey<Structure> IGLOO = key("igloo");
    public static final ResourceKey<Structure> SHIPWRECK = key("shipwreck");
    public static final ResourceKey<Structure> SHIPWRECK_BEACHED = key("shipwreck_beached");
    public static final ResourceKey<Structure> BURIED_TREASURE = key("buried_treasure");
    public static final ResourceKey<Structure> OCEAN_RUIN_COLD = key("ocean_ruin_cold");
    public static final ResourceKey<Structure> OCEAN_RUIN_WARM = key("ocean_ruin_warm");
    public static final ResourceKey<Structure> MONUMENT = key("monument");
    public static final ResourceKey<Structure> MINESHAFT = key("mineshaft");
    public static final ResourceKey<Structure> MINESHAFT_MESA = key("mineshaft_mesa");
    public static final ResourceKey<Structure> RUINED_PORTAL = key("ruined_portal");
    public static final ResourceKey<Structure> RUINED_PORTAL_DESERT = key("ruined_portal_desert");
    public static final ResourceKey<Structure> RUINED_PORTAL_JUNGLE = key("ruined_portal_jungle");
    public static final ResourceKey<Structure> RUINED_PORTAL_SWAMP = key("ruined_portal_swamp");
    public static final ResourceKey<Structure> RUINED_PORTAL_MOUNTAIN = key("ruined_portal_mountain");
    public static final ResourceKey<Structure> RUINED_PORTAL_OCEAN = key("ruined_portal_ocean");
    public static final ResourceKey<Structure> RUINED_PORTAL_NETHER = key("ruined_portal_nether");
    public static final ResourceKey<Structure> STRONGHOLD = key("stronghold");
    public static final ResourceKey<Structure> ANCIENT_CITY = key("ancient_city");
    public static final ResourceKey<Structure> TRAIL_RUINS = key("trail_ruins");
    public static final ResourceKey<Structure> TRIAL_CHAMBERS = key("trial_chambers");
    public static final ResourceKey<Structure> FORTRESS = key("fortress");
    public static final ResourceKey<Structure> BASTION_REMNANT = key("bastion_remnant");
    public static final ResourceKey<Structure> NETHER_FOSSIL = key("nether_fossil");
    public static final ResourceKey<Structure> END_CITY = key("end_city");
    private static boolean done;

    private BuiltinStructures() {}

    private static ResourceKey<Structure> key(String id) {
        return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id));
    }

    private static void add(MappedRegistry<Structure> r, ResourceKey<Structure> key, String... tags) {
        Structure s = new Structure(key.location().toString());
        Registry.register(r, key, s);
        for (String t : tags) r.addToTag(TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(t)), s);
    }

    /** Registers the vanilla structures once (Level's class init calls this). */
    public static synchronized void bootstrap() {
        if (done) return;
        done = true;
        // Minecraft's BuiltinStructures only declares keys, and the game loads structures and
        // their tags from data packs as a world loads; here fixed entries and tags go straight
        // into the one shared registry.
        MappedRegistry<Structure> r = (MappedRegistry<Structure>) RegistryAccess.shared().<Structure>registryOrThrow(Registries.STRUCTURE);
        add(r, VILLAGE_PLAINS, "village", "on_trial_chambers_maps");
        add(r, VILLAGE_DESERT, "village");
        add(r, VILLAGE_SAVANNA, "village");
        add(r, VILLAGE_SNOWY, "village");
        add(r, VILLAGE_TAIGA, "village");
        add(r, PILLAGER_OUTPOST, "on_woodland_explorer_maps");
        add(r, MANSION, "on_woodland_explorer_maps");
        add(r, DESERT_PYRAMID);
        add(r, JUNGLE_PYRAMID);
        add(r, SWAMP_HUT);
        add(r, IGLOO);
        add(r, SHIPWRECK, "shipwreck");
        add(r, SHIPWRECK_BEACHED, "shipwreck");
        add(r, BURIED_TREASURE, "on_treasure_maps");
        add(r, OCEAN_RUIN_COLD, "ocean_ruin");
        add(r, OCEAN_RUIN_WARM, "ocean_ruin");
        add(r, MONUMENT, "on_ocean_explorer_maps");
        add(r, MINESHAFT, "mineshaft");
        add(r, MINESHAFT_MESA, "mineshaft");
        add(r, RUINED_PORTAL, "ruined_portal");
        add(r, RUINED_PORTAL_DESERT, "ruined_portal");
        add(r, RUINED_PORTAL_JUNGLE, "ruined_portal");
        add(r, RUINED_PORTAL_SWAMP, "ruined_portal");
        add(r, RUINED_PORTAL_MOUNTAIN, "ruined_portal");
        add(r, RUINED_PORTAL_OCEAN, "ruined_portal");
        add(r, RUINED_PORTAL_NETHER, "ruined_portal");
        add(r, STRONGHOLD, "eye_of_ender_located");
        add(r, ANCIENT_CITY);
        add(r, TRAIL_RUINS);
        add(r, TRIAL_CHAMBERS);
        add(r, FORTRESS);
        add(r, BASTION_REMNANT);
        add(r, NETHER_FOSSIL);
        add(r, END_CITY);
    }
}
