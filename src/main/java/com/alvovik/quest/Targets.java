/*
 * Checks quest target strings against live game objects and resolves them to labels and icons.
 * normalize brings a target to canonical form. Each matcher strips a leading # through rl, then
 * either tests tag membership or compares the exact registry id. The entity, item, block and
 * profession matchers short-circuit the literal any to true. exists checks that a target resolves
 * for a quest type, while displayName and itemIcon pick text or a stack for the same string. The
 * matchers do no trimming or lowercasing of their own.
 */
package com.alvovik.quest;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Id-or-tag target matching. A target string is either an exact registry id ({@code "minecraft:creeper"}),
 * a tag id with a leading {@code #} ({@code "#minecraft:logs"}), or the literal {@link #ANY}.
 */
public final class Targets {

    /** Target that matches everything in its category. */
    public static final String ANY = "any";

    private Targets() {
    }

    /** Trim/lowercase and default the namespace ({@code creeper → minecraft:creeper}); {@code #...} keeps its tag form. */
    public static String normalize(String target) {
        // For example, "  #Logs " becomes "#minecraft:logs" and "Creeper" becomes
        // "minecraft:creeper". " ANY " collapses to the any literal. A body that already has a
        // colon keeps its namespace.
        String t = target.trim().toLowerCase(Locale.ROOT);
        if (t.equals(ANY)) return t;
        boolean tag = t.startsWith("#");
        String body = tag ? t.substring(1) : t;
        if (!body.contains(":")) body = "minecraft:" + body;
        return tag ? "#" + body : body;
    }

    @Nullable
    private static ResourceLocation rl(String target) {
        // Drops a leading # before parsing. It returns null when the rest is not a valid resource
        // location. Callers treat null as no match, an empty icon, or, in displayName, show the
        // raw target.
        return ResourceLocation.tryParse(target.startsWith("#") ? target.substring(1) : target);
    }

    public static boolean matchesEntity(String target, EntityType<?> type) {
        if (target.equals(ANY)) return true;
        ResourceLocation id = rl(target);
        if (id == null) return false;
        // For a tag, the type is looked up again by its registry key and that registry entry is
        // tested against the tag. An unregistered type does not match.
        if (target.startsWith("#")) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (key == null) return false;
            EntityType<?> found = BuiltInRegistries.ENTITY_TYPE.get(key);
            return found != null && found.is(TagKey.create(Registries.ENTITY_TYPE, id));
        }
        return id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    public static boolean matchesItem(String target, ItemStack stack) {
        // An empty stack never matches, not even the any target.
        if (stack.isEmpty()) return false;
        if (target.equals(ANY)) return true;
        ResourceLocation id = rl(target);
        if (id == null) return false;
        if (target.startsWith("#")) return stack.is(TagKey.create(Registries.ITEM, id));
        return id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean matchesBlock(String target, BlockState state) {
        if (target.equals(ANY)) return true;
        ResourceLocation id = rl(target);
        if (id == null) return false;
        if (target.startsWith("#")) return state.is(TagKey.create(Registries.BLOCK, id));
        return id.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    public static boolean matchesProfession(String target, AbstractVillager merchant) {
        if (target.equals(ANY)) return true;
        ResourceLocation id = rl(target);
        // No tag path exists here: "#minecraft:farmer" is compared like the plain farmer
        // profession id. Only a Villager can match a non-any target, so other AbstractVillager
        // kinds return false.
        return id != null && merchant instanceof Villager villager
                && id.equals(BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.getVillagerData().getProfession()));
    }

    public static boolean matchesBiome(String target, Holder<Biome> biome) {
        // any gets no special case here, so it is tested as the biome id minecraft:any.
        ResourceLocation id = rl(target);
        if (id == null) return false;
        if (target.startsWith("#")) return biome.is(TagKey.create(Registries.BIOME, id));
        return biome.is(ResourceKey.create(Registries.BIOME, id));
    }

    public static boolean inStructure(String target, ServerLevel level, BlockPos pos) {
        ResourceLocation id = rl(target);
        if (id == null) return false;
        // Structures are looked up in the level's own registry access, because structures and
        // biomes are data-driven registries rather than built-in ones. An id missing from that
        // registry gives false.
        if (target.startsWith("#")) {
            return level.structureManager().getStructureWithPieceAt(pos, TagKey.create(Registries.STRUCTURE, id)).isValid();
        }
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(id);
        return structure != null && level.structureManager().getStructureWithPieceAt(pos, structure).isValid();
    }

    /**
     * A representative display stack: exact ids show the item itself, tags show a member chosen by
     * {@code index}, {@link #ANY} shows nothing.
     */
    public static ItemStack itemIcon(String target, int index) {
        ResourceLocation id = rl(target);
        // The any check comes after rl because "any" also parses, as minecraft:any.
        if (id == null || target.equals(ANY)) return ItemStack.EMPTY;
        if (!target.startsWith("#")) {
            return BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
        }
        // The index picks a tag member through floorMod, so out-of-range values wrap. Index 7 on a
        // three-item tag gives member 1, and index -1 gives member 2. An unknown or empty tag
        // yields an empty stack.
        return BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id))
                .filter(set -> set.size() > 0)
                .map(set -> new ItemStack(set.get(Math.floorMod(index, set.size())).value()))
                .orElse(ItemStack.EMPTY);
    }

    /** Whether an id/tag resolves in its registry for the given quest type. */
    public static boolean exists(QuestType type, String target, RegistryAccess registries) {
        // any is only valid for fishing, breeding, taming and trading. For example, any as a MINE
        // target is rejected.
        if (target.equals(ANY)) return type == QuestType.FISH || type == QuestType.BREED || type == QuestType.TAME || type == QuestType.TRADE;
        ResourceLocation id = rl(target);
        if (id == null) return false;
        boolean tag = target.startsWith("#");
        return switch (type) {
            case KILL_MOB, BREED, TAME -> tag
                    ? BuiltInRegistries.ENTITY_TYPE.getTag(TagKey.create(Registries.ENTITY_TYPE, id)).isPresent()
                    : BuiltInRegistries.ENTITY_TYPE.containsKey(id);
            case MINE -> tag
                    ? BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, id)).isPresent()
                    : BuiltInRegistries.BLOCK.containsKey(id);
            case GATHER, CRAFT, SMELT, FISH, HELP_TRAVELER -> tag
                    ? BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id)).isPresent()
                    : BuiltInRegistries.ITEM.containsKey(id);
            // Trade targets accept no tags, in line with matchesProfession comparing exact ids
            // only.
            case TRADE -> !tag && BuiltInRegistries.VILLAGER_PROFESSION.containsKey(id);
            // Biomes and structures are checked in the given RegistryAccess, since they are
            // data-driven, while the other categories use BuiltInRegistries.
            case EXPLORE_BIOME -> existsIn(registries.registryOrThrow(Registries.BIOME), Registries.BIOME, id, tag);
            case VISIT_STRUCTURE -> existsIn(registries.registryOrThrow(Registries.STRUCTURE), Registries.STRUCTURE, id, tag);
            // Remaining types such as KILL_PLAYER and TRAVEL accept any target that parses.
            default -> true;
        };
    }

    private static <T> boolean existsIn(Registry<T> registry, ResourceKey<? extends Registry<T>> key, ResourceLocation id, boolean tag) {
        return tag ? registry.getTag(TagKey.create(key, id)).isPresent() : registry.containsKey(id);
    }

    /**
     * Player-facing target label: the entity's description, the block's name, the item's hover name, the
     * villager profession or biome lang name, or a prettified registry path as fallback. A non-blank
     * {@code configName} wins.
     */
    public static Component displayName(QuestType type, String target, String configName) {
        // A non-blank configured name overrides every derived label, including the one for any.
        if (configName != null && !configName.isBlank()) return Component.literal(configName);
        if (target.equals(ANY)) return Component.translatable("alvovik.target.any." + type.id);
        ResourceLocation id = rl(target);
        if (id == null) return Component.literal(target);
        // A tag has no single registry name, so its path is prettified: "#minecraft:logs" shows as
        // "Logs".
        if (target.startsWith("#")) return Component.literal(pretty(id.getPath()));
        return switch (type) {
            case KILL_MOB, BREED, TAME -> BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                    .map(EntityType::getDescription)
                    .orElse(Component.literal(pretty(id.getPath())));
            case MINE -> BuiltInRegistries.BLOCK.getOptional(id)
                    .map(b -> (Component) b.getName())
                    .orElse(Component.literal(pretty(id.getPath())));
            case GATHER, CRAFT, SMELT, FISH, HELP_TRAVELER -> BuiltInRegistries.ITEM.getOptional(id)
                    .map(i -> new ItemStack(i).getHoverName())
                    .orElse(Component.literal(pretty(id.getPath())));
            // For example, minecraft:farmer becomes the key entity.minecraft.villager.farmer. No
            // existence check is made, so an unknown profession shows the raw key.
            case TRADE -> Component.translatable("entity." + id.getNamespace() + ".villager." + id.getPath());
            // makeDescriptionId builds a key of the form biome.namespace.path.
            case EXPLORE_BIOME -> Component.translatable(Util.makeDescriptionId("biome", id));
            default -> Component.literal(pretty(id.getPath()));
        };
    }

    /** Fallback label from a registry path: {@code "mobs/ancient_harvester" → "Ancient Harvester"}. */
    public static String pretty(String path) {
        // A path without a slash is used whole, since lastIndexOf returns -1 and -1 + 1 is 0.
        // Empty pieces from doubled underscores are skipped, so "deep__dark" gives "Deep Dark".
        // Only the first letter of each word is raised, and the rest keeps its case.
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder out = new StringBuilder();
        for (String word : last.split("_")) {
            if (!word.isEmpty()) {
                if (!out.isEmpty()) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }
}
