package com.alvovik.graph;

import com.alvovik.AlvovikConfig;
import com.alvovik.util.Tags;

import net.minecraft.nbt.CompoundTag;

/**
 * Limits on what a graph's nodes may do, with defaults and server-config
 * overrides.
 */
public record Caps(
        int entities,
        int entitiesPerMinute,
        int items,
        long coins,
        int renown,
        int xp
) {
    /**
     * Used when no config is loaded, and by load for an empty tag.
     */
    public static final Caps DEFAULT = new Caps(20, 60, 64, 10_000L, 500, 1000);

    /** Caps from config — falls back to {@link #DEFAULT} when the config isn't loaded. */
    public static Caps fromConfig() {
        try {
            return new Caps(
                    AlvovikConfig.GRAPH_MAX_ENTITIES.get(),
                    AlvovikConfig.GRAPH_MAX_ENTITIES_PER_MINUTE.get(),
                    AlvovikConfig.GRAPH_MAX_ITEMS.get(),
                    AlvovikConfig.GRAPH_MAX_COINS.get(),
                    AlvovikConfig.GRAPH_MAX_RENOWN.get(),
                    AlvovikConfig.GRAPH_MAX_XP.get());
        } catch (IllegalStateException configNotLoaded) {
            return DEFAULT;
        }
    }

    /** Cap for a node type's primary numeric property (-1 for types without one). */
    public long forNode(String nodeType) {
        // entitiesPerMinute has no node type here, so it is never returned by forNode.
        return switch (nodeType) {
            case "spawn_entity" -> entities;
            case "give_item" -> items;
            case "coins" -> coins;
            case "renown" -> renown;
            case "xp" -> xp;
            default -> -1;
        };
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("entities", entities);
        t.putInt("entitiesPerMinute", entitiesPerMinute);
        t.putInt("items", items);
        t.putLong("coins", coins);
        t.putInt("renown", renown);
        t.putInt("xp", xp);
        return t;
    }

    /** An empty tag gives {@link #DEFAULT}; otherwise missing keys read as 0. */
    public static Caps load(CompoundTag t) {
        // An empty tag means no caps were saved, so defaults apply rather than all zeros.
        if (t.isEmpty()) return DEFAULT;
        return new Caps(
                Tags.integer(t, "entities", 0),
                Tags.integer(t, "entitiesPerMinute", 0),
                Tags.integer(t, "items", 0),
                Tags.lng(t, "coins", 0L),
                Tags.integer(t, "renown", 0),
                Tags.integer(t, "xp", 0));
    }
}
