package com.alvovik.guild;

import com.google.gson.JsonObject;
import com.alvovik.util.Json;

import java.util.ArrayList;
import java.util.List;

/** Guild settings parsed from JSON, including the cartographer's pricing and the quartermaster's offers. */
public record GuildConfig(int guildEvery, double cartographerShare, int cartographerRange,
                          List<GuildConfig.Offer> quartermaster) {

    public record Offer(String item, int count, long price) {
    }

    /** The Cartographer's cut of a contract's coin, never less than one. */
    public long leadPrice(long reward) {
        // For example, a reward of 40 at a share of 0.5 gives 20. A reward of 1 at 0.25 rounds to
        // 0, which is lifted to 1.
        return Math.max(1, Math.round(reward * cartographerShare));
    }

    public static GuildConfig parse(JsonObject root) {
        List<Offer> offers = new ArrayList<>();
        for (JsonObject o : Json.objects(Json.arr(root, "quartermaster"))) {
            String item = Json.str(o, "item", "");
            if (item.isBlank()) continue;  // entries without an item are skipped
            // Count and price are each forced to at least 1.
            offers.add(new Offer(item, Math.max(1, Json.i(o, "count", 1)),
                    Math.max(1, Json.i(o, "price", 10))));
        }
        // The share is clamped to the range 0 to 1, so a lead never costs more than the reward,
        // except when the floor of 1 applies.
        double share = Math.max(0, Math.min(1, Json.d(root, "cartographer_share", 0.5)));
        return new GuildConfig(Math.max(0, Json.i(root, "guild_every", 3)),
                share,
                Math.max(160, Json.i(root, "cartographer_range", 1200)),
                offers);
    }
}
