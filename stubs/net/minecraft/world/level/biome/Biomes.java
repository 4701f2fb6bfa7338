// Stand-in for Minecraft 1.21.1: Biomes, the vanilla biome keys; bootstrap() puts the biomes and their tags in the shared registry access.
package net.minecraft.world.level.biome;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> SUNFLOWER_PLAINS = key("sunflower_plains");
    public static final ResourceKey<Biome> MEADOW = key("meadow");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> FLOWER_FOREST = key("flower_forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = key("birch_forest");
    public static final ResourceKey<Biome> DARK_FOREST = key("dark_forest");
    public static final ResourceKey<Biome> CHERRY_GROVE = key("cherry_grove");
    public static final ResourceKey<Biome> TAIGA = key("taiga");
    public static final ResourceKey<Biome> SNOWY_TAIGA = key("snowy_taiga");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> ICE_SPIKES = key("ice_spikes");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> SAVANNA = key("savanna");
    public static final ResourceKey<Biome> SAVANNA_PLATEAU = key("savanna_plateau");
    public static final ResourceKey<Biome> BADLANDS = key("badlands");
    public static final ResourceKey<Biome> JUNGLE = key("jungle");
    public static final ResourceKey<Biome> SWAMP = key("swamp");
    public static final ResourceKey<Biome> MANGROVE_SWAMP = key("mangrove_swamp");
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = key("mushroom_fields");
    public static final ResourceKey<Biome> WINDSWEPT_HILLS = key("windswept_hills");
    public static final ResourceKey<Biome> JAGGED_PEAKS = key("jagged_peaks");
    public static final ResourceKey<Biome> SNOWY_SLOPES = key("snowy_slopes");
    public static final ResourceKey<Biome> RIVER = key("river");
    public static final ResourceKey<Biome> BEACH = key("beach");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
    public static final ResourceKey<Biome> WARM_OCEAN = key("warm_ocean");
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean");
    public static final ResourceKey<Biome> DRIPSTONE_CAVES = key("dripstone_caves");
    public static final ResourceKey<Biome> LUSH_CAVES = key("lush_caves");
    public static final ResourceKey<Biome> DEEP_DARK = key("deep_dark");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> CRIMSON_FOREST = key("crimson_forest");
    public static final ResourceKey<Biome> WARPED_FOREST = key("warped_forest");
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley");
    public static final ResourceKey<Biome> BASALT_DELTAS = key("basalt_deltas");
    public static final ResourceKey<Biome> THE_END = key("the_end");
    public static final ResourceKey<Biome> END_HIGHLANDS = key("end_highlands");
    private static boolean done;

    private Biomes() {}

    private static ResourceKey<Biome> key(String id) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id));
    }

    private static void add(MappedRegistry<Biome> r, ResourceKey<Biome> key, float temp, float downfall, boolean rain, String... tags) {
        Biome biome = new Biome(temp, downfall, rain);
        Registry.register(r, key, biome);
        for (String t : tags) r.addToTag(TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(t)), biome);
    }

    /** Registers the vanilla biomes once (Level's class init calls this). */
    public static synchronized void bootstrap() {
        if (done) return;
        done = true;
        MappedRegistry<Biome> r = (MappedRegistry<Biome>) RegistryAccess.shared().<Biome>registryOrThrow(Registries.BIOME);
        // Only these biomes exist here, each with only the tags listed. The game has more biomes,
        // and its tags hold more of them; has_structure/igloo, for example, also takes snowy
        // taiga.
        add(r, PLAINS, 0.8F, 0.4F, true, "is_overworld", "has_structure/village_plains", "has_structure/pillager_outpost");
        add(r, SUNFLOWER_PLAINS, 0.8F, 0.4F, true, "is_overworld");
        add(r, MEADOW, 0.5F, 0.8F, true, "is_overworld", "is_mountain", "has_structure/village_plains");
        add(r, FOREST, 0.7F, 0.8F, true, "is_overworld", "is_forest");
        add(r, FLOWER_FOREST, 0.7F, 0.8F, true, "is_overworld", "is_forest");
        add(r, BIRCH_FOREST, 0.6F, 0.6F, true, "is_overworld", "is_forest");
        add(r, DARK_FOREST, 0.7F, 0.8F, true, "is_overworld", "is_forest");
        add(r, CHERRY_GROVE, 0.5F, 0.8F, true, "is_overworld", "is_mountain");
        add(r, TAIGA, 0.25F, 0.8F, true, "is_overworld", "is_taiga", "has_structure/village_taiga", "has_structure/pillager_outpost");
        add(r, SNOWY_TAIGA, -0.5F, 0.4F, true, "is_overworld", "is_taiga", "has_structure/village_snowy");
        add(r, SNOWY_PLAINS, 0.0F, 0.5F, true, "is_overworld", "has_structure/village_snowy", "has_structure/igloo");
        add(r, ICE_SPIKES, 0.0F, 0.5F, true, "is_overworld");
        add(r, DESERT, 2.0F, 0.0F, false, "is_overworld", "has_structure/village_desert", "has_structure/desert_pyramid", "has_structure/pillager_outpost");
        add(r, SAVANNA, 2.0F, 0.0F, false, "is_overworld", "is_savanna", "has_structure/village_savanna", "has_structure/pillager_outpost");
        add(r, SAVANNA_PLATEAU, 2.0F, 0.0F, false, "is_overworld", "is_savanna", "has_structure/village_savanna");
        add(r, BADLANDS, 2.0F, 0.0F, false, "is_overworld", "is_badlands", "has_structure/mineshaft_mesa");
        add(r, JUNGLE, 0.95F, 0.9F, true, "is_overworld", "is_jungle", "has_structure/jungle_temple");
        add(r, SWAMP, 0.8F, 0.9F, true, "is_overworld", "has_structure/swamp_hut");
        add(r, MANGROVE_SWAMP, 0.8F, 0.9F, true, "is_overworld");
        add(r, MUSHROOM_FIELDS, 0.9F, 1.0F, true, "is_overworld");
        add(r, WINDSWEPT_HILLS, 0.2F, 0.3F, true, "is_overworld", "is_hill");
        add(r, JAGGED_PEAKS, -0.7F, 0.9F, true, "is_overworld", "is_mountain");
        add(r, SNOWY_SLOPES, -0.3F, 0.9F, true, "is_overworld", "is_mountain");
        add(r, RIVER, 0.5F, 0.5F, true, "is_overworld", "is_river");
        add(r, BEACH, 0.8F, 0.4F, true, "is_overworld", "is_beach", "has_structure/shipwreck_beached");
        add(r, OCEAN, 0.5F, 0.5F, true, "is_overworld", "is_ocean", "has_structure/shipwreck", "has_structure/ocean_ruin_cold");
        add(r, DEEP_OCEAN, 0.5F, 0.5F, true, "is_overworld", "is_ocean", "is_deep_ocean", "has_structure/shipwreck", "has_structure/ocean_monument");
        add(r, WARM_OCEAN, 0.5F, 0.5F, true, "is_overworld", "is_ocean", "has_structure/shipwreck", "has_structure/ocean_ruin_warm");
        add(r, FROZEN_OCEAN, 0.0F, 0.5F, true, "is_overworld", "is_ocean", "has_structure/shipwreck");
        add(r, DRIPSTONE_CAVES, 0.8F, 0.4F, true, "is_overworld");
        add(r, LUSH_CAVES, 0.5F, 0.5F, true, "is_overworld");
        add(r, DEEP_DARK, 0.8F, 0.4F, true, "is_overworld", "has_structure/ancient_city");
        add(r, NETHER_WASTES, 2.0F, 0.0F, false, "is_nether", "has_structure/nether_fortress");
        add(r, CRIMSON_FOREST, 2.0F, 0.0F, false, "is_nether", "has_structure/bastion_remnant");
        add(r, WARPED_FOREST, 2.0F, 0.0F, false, "is_nether", "has_structure/bastion_remnant");
        add(r, SOUL_SAND_VALLEY, 2.0F, 0.0F, false, "is_nether", "has_structure/nether_fortress");
        add(r, BASALT_DELTAS, 2.0F, 0.0F, false, "is_nether");
        add(r, THE_END, 0.5F, 0.5F, false, "is_end");
        add(r, END_HIGHLANDS, 0.5F, 0.5F, false, "is_end", "has_structure/end_city");
    }
}
