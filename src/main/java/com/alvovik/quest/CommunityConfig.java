package com.alvovik.quest;

import com.google.gson.JsonObject;
import com.alvovik.util.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * The community goal pool, parsed from JSON. Auto-started goals are rolled
 * from these entries.
 */
public final class CommunityConfig {
    /**
     * @param target "any" or a namespaced id, normalised through {@link GoalType}
     * @param min    base goal amount (before the per-player scaling)
     * @param perPlayer extra amount added per recently active player
     * @param weight relative chance of being picked
     */
    public record Entry(GoalType type, String target, String title, int min, int max,
                        int perPlayer, int weight, long coins, int renown, int xp,
                        List<RewardPools.Entry> items) {
    }

    public boolean enabled = true;
    public int lengthDays = 7;
    public int minContribution = 1;
    /** Per-goal threshold: this much of the goal's own size (percentage). */
    public double minContributionPercent = 5.0;
    public final List<Entry> goals = new ArrayList<>();

    /**
     * The contribution a player needs to earn a goal's reward: the larger of
     * the fixed floor and a percentage of that goal's amount.
     */
    public int minContributionFor(int goalAmount) {
        // Rounds up, so any goal size gives a positive percentage share. With 5% of 130, 6.5
        // becomes 7, then the larger of 7 and the floor is used.
        return Math.max(minContribution, (int) Math.ceil(goalAmount * minContributionPercent / 100.0));
    }

    public static CommunityConfig parse(JsonObject root) {
        CommunityConfig c = new CommunityConfig();
        c.enabled = Json.b(root, "enabled", true);
        c.lengthDays = Math.max(1, Json.i(root, "length_days", 7));
        c.minContribution = Math.max(1, Json.i(root, "min_contribution", 1));
        // Clamped to 0..100; with 0 only the fixed floor applies.
        c.minContributionPercent = Math.max(0, Math.min(100, Json.d(root, "min_contribution_percent", 5)));

        for (JsonObject o : Json.objects(Json.arr(root, "goals"))) {
            GoalType type = GoalType.byId(Json.str(o, "type", ""));
            // Entries with an unknown type are dropped without notice.
            if (type == null) {
                continue;
            }
            // Defaults to 100..100 when absent. Each end is raised to at least 1 below, but min is
            // not forced to be at most max.
            int[] amount = Json.range(o, "amount", 100, 100);
            JsonObject reward = Json.obj(o, "reward");
            List<RewardPools.Entry> items = new ArrayList<>();
            for (JsonObject item : Json.objects(Json.arr(reward, "items"))) {
                RewardPools.Entry entry = RewardPools.Entry.parse(item);
                // Item entries with an empty item are dropped, so a reward can have no items.
                if (!entry.item().isEmpty()) {
                    items.add(entry);
                }
            }
            c.goals.add(new Entry(
                    type,
                    type.normalize(Json.str(o, "target", "any")),
                    Json.str(o, "title", "").trim(),
                    Math.max(1, amount[0]), Math.max(1, amount[1]),
                    Math.max(0, Json.i(o, "per_player", 0)),
                    Json.i(o, "weight", 10),
                    Math.max(0, Json.i(reward, "coins", 0)),
                    Math.max(0, Json.i(reward, "renown", 0)),
                    Math.max(0, Json.i(reward, "xp", 0)),
                    items));
        }
        return c;
    }
}
