/*
 * Builds one Tier of reward settings per QuestTier from a JSON object, and turns item entries into
 * live stacks. parse reads one sub-object per tier id and fills each missing field from per-tier
 * defaults. It keeps only item entries with a non-empty id and a positive weight. Entry.roll later
 * picks a count, resolves the id through ItemSpecs and applies the enchant level.
 */
package com.alvovik.quest;

import com.google.gson.JsonObject;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Json;
import com.alvovik.util.WeightedPicker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Parsed reward pool configuration: coin multiplier, item chance, XP, renown and item rewards per {@link QuestTier}. */
public final class RewardPools {

    /** One roll target. */
    public record Entry(String item, int min, int max, int weight, int enchantLevel) {

        public static Entry parse(JsonObject o) {
            // The min and max fields are the fallback for count, and max itself falls back to min,
            // so an entry with only "min": 3 yields 3..3. Both ends are raised to at least 1
            // afterwards.
            int[] range = Json.range(o, "count", Json.i(o, "min", 1), Json.i(o, "max", Json.i(o, "min", 1)));
            return new Entry(
                    Json.str(o, "item", ""),
                    Math.max(1, range[0]),
                    Math.max(1, range[1]),
                    Json.i(o, "weight", 10),
                    Json.i(o, "enchant_level", 0)
            );
        }

        /** Turn the entry into a live stack: resolve the id, roll the count, apply the enchant. */
        public Optional<ItemStack> roll(RandomSource random, RegistryAccess registries) {
            // The count is picked before the id is resolved. ItemSpecs.parse then decides whether
            // a stack comes back at all, and enchant only runs on a present stack.
            int count = WeightedPicker.between(random, min, max);
            return ItemSpecs.parse(item, count, registries).map(stack -> ItemSpecs.enchant(stack, enchantLevel, random, registries));
        }
    }

    /** Per-tier settings: coin multiplier, item chance, XP, renown and the item entries. */
    public static final class Tier {
        public double coinMultiplier;
        public double itemChance;
        public int xp;
        public int renown;
        public final List<Entry> items = new ArrayList<>();
    }

    public final Map<QuestTier, Tier> tiers = new EnumMap<>(QuestTier.class);

    /**
     * parse puts a Tier for every QuestTier into the map, so on a parsed instance this never
     * returns null.
     */
    public Tier tier(QuestTier tier) {
        return tiers.get(tier);
    }

    public static RewardPools parse(JsonObject root) {
        RewardPools p = new RewardPools();
        // The defaults are indexed by tier ordinal in the order EASY, NORMAL, HARD, ELITE. For
        // example, a hard block without item_chance gets 0.6. A new tier needs a value in each
        // array, or the lookup runs past the end.
        double[] chance = {0.15, 0.3, 0.6, 1.0};
        int[] xp = {15, 30, 60, 120};
        int[] renown = {5, 10, 20, 35};
        for (QuestTier tier : QuestTier.values()) {
            JsonObject o = Json.obj(root, tier.id);
            Tier t = new Tier();
            // The coin multiplier defaults to the tier's own rewardMultiplier, for example 1.35
            // for HARD, and is clamped at 0. Item chance, XP and renown are taken as read.
            t.coinMultiplier = Math.max(0.0, Json.d(o, "coin_multiplier", tier.rewardMultiplier));
            t.itemChance = Json.d(o, "item_chance", chance[tier.ordinal()]);
            t.xp = Json.i(o, "xp", xp[tier.ordinal()]);
            t.renown = Json.i(o, "renown", renown[tier.ordinal()]);
            for (JsonObject e : Json.objects(Json.arr(o, "items"))) {
                Entry entry = Entry.parse(e);
                if (!entry.item().isEmpty() && entry.weight() > 0) t.items.add(entry);
            }
            p.tiers.put(tier, t);
        }
        return p;
    }
}
