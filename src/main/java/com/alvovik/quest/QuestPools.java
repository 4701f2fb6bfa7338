package com.alvovik.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvovik.util.Json;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parsed quest pool configuration: per-type weights, disabled types, the per-type target pools, travel tuning
 * and the player-hunt base reward.
 */
public final class QuestPools {

    /** One pool target. {@link #target()} is an id, a {@code #} tag, or the literal {@code "any"}. */
    public record Entry(String target, String name, int min, int max, double coinsEach, int weight, int minRank, boolean enabled, boolean custom) {

        /** Parse with defaults applied per field. */
        public static Entry parse(JsonObject o) {
            // A combined "amount" range takes precedence over separate min/max, and max falls back
            // to min, so {"min": 3} alone gives 3..3. Both ends are then clamped to at least 1,
            // but min is not forced to be at most max.
            int[] range = Json.range(o, "amount", Json.i(o, "min", 1), Json.i(o, "max", Json.i(o, "min", 1)));
            return new Entry(
                    Json.str(o, "target", ""),
                    Json.str(o, "name", ""),
                    Math.max(1, range[0]),
                    Math.max(1, range[1]),
                    Json.d(o, "coins_each", 1.0),
                    Json.i(o, "weight", 10),
                    Json.i(o, "min_rank", 0),
                    Json.b(o, "enabled", true),
                    Json.b(o, "custom", false)
            );
        }
    }

    /** Configured weight per quest type. */
    public final Map<QuestType, Integer> typeWeights = new EnumMap<>(QuestType.class);
    /** Types switched off via {@code disabled_types}. */
    public final Set<QuestType> disabledTypes = EnumSet.noneOf(QuestType.class);
    /** Entries per pool type (absent for types that don't use pools). */
    public final Map<QuestType, List<Entry>> pools = new EnumMap<>(QuestType.class);

    /**
     * Coins paid per 100 blocks of travel distance; 6.0 is used when the config omits it.
     */
    public double travelCoinsPer100 = 6.0;
    /**
     * Each tier maps to a two-element distance range in blocks; parse always fills all four tiers.
     */
    public final Map<QuestTier, int[]> travelDistance = new EnumMap<>(QuestTier.class);
    public final List<String> travelPlaces = new ArrayList<>();

    /**
     * Base coin reward for player-hunt quests; parse overwrites it from kill_player.base_coins.
     */
    public double huntBaseCoins = 200.0;

    /**
     * Types without a pool, and types never parsed, give an empty immutable list rather than null.
     */
    public List<Entry> entries(QuestType type) {
        return pools.getOrDefault(type, List.of());
    }

    /** Effective weight — 0 when the type is disabled, else the configured weight. */
    public int weight(QuestType type) {
        // Disabling wins over any configured weight, so a disabled type can never be picked by
        // weight.
        return disabledTypes.contains(type) ? 0 : configuredWeight(type);
    }

    /** The weight as configured, ignoring disabled types. */
    public int configuredWeight(QuestType type) {
        return typeWeights.getOrDefault(type, 0);
    }

    public static QuestPools parse(JsonObject root) {
        QuestPools p = new QuestPools();

        JsonObject weights = Json.obj(root, "type_weights");
        for (Map.Entry<String, JsonElement> e : weights.entrySet()) {
            QuestType type = QuestType.byId(e.getKey());
            // HELP_TRAVELER never gets a configured weight here, so configuredWeight reports 0 for
            // it whatever the JSON says.
            if (type == null || type == QuestType.HELP_TRAVELER) continue;
            try {
                // Negative weights are clamped to 0. A value that isn't a number is skipped,
                // leaving the type unweighted instead of failing the whole parse.
                p.typeWeights.put(type, Math.max(0, e.getValue().getAsInt()));
            } catch (RuntimeException ignored) {
            }
        }
        // Unknown ids are skipped.
        for (String id : Json.strings(root, "disabled_types")) {
            QuestType type = QuestType.byId(id);
            if (type != null) p.disabledTypes.add(type);
        }

        JsonObject travel = Json.obj(root, "travel");
        p.travelCoinsPer100 = Json.d(travel, "coins_per_100_blocks", 6.0);
        JsonObject dist = Json.obj(travel, "distance");
        p.travelDistance.put(QuestTier.EASY, Json.range(dist, "easy", 150, 400));
        p.travelDistance.put(QuestTier.NORMAL, Json.range(dist, "normal", 300, 800));
        p.travelDistance.put(QuestTier.HARD, Json.range(dist, "hard", 700, 1500));
        p.travelDistance.put(QuestTier.ELITE, Json.range(dist, "elite", 1200, 2500));
        p.travelPlaces.addAll(Json.strings(travel, "places"));
        // The list is never left empty, so callers can always pick a place without an emptiness
        // check.
        if (p.travelPlaces.isEmpty()) p.travelPlaces.add("the marked spot");

        p.huntBaseCoins = Json.d(Json.obj(root, "kill_player"), "base_coins", 200.0);

        JsonObject pools = Json.obj(root, "pools");
        // Every pool type gets a list, even an empty one, when its array is missing. Non-pool
        // types get no key, so entries() falls back for them.
        for (QuestType type : QuestType.values()) {
            if (!type.usesPool()) continue;
            List<Entry> list = new ArrayList<>();
            for (JsonObject entry : Json.objects(Json.arr(pools, type.id))) {
                list.add(Entry.parse(entry));
            }
            p.pools.put(type, list);
        }
        return p;
    }
}
