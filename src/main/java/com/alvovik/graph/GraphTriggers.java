package com.alvovik.graph;

import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.Ranks;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Turns game events into graph events, with named fields and a value,
 * so each graph can fire its own actions.
 */
public final class GraphTriggers {
    private GraphTriggers() {
    }

    // The fields every trigger about one quest shares.
    private static Map<String, String> questFields(Quest q) {
        // A mutable map, so callers can add fields specific to their event.
        Map<String, String> f = new HashMap<>();
        f.put("quest_type", q.type.id);
        f.put("quest_tier", q.tier.id);
        // The source enum name in lowercase, so ENCOUNTER becomes "encounter".
        f.put("quest_source", q.source.name().toLowerCase(Locale.ROOT));
        f.put("quest", q.title().getString());
        return f;
    }

    /** Recover an encounter's id from the quest's title key; empty if it isn't an encounter. */
    public static String encounterId(Quest q) {
        String key = q.titleKey == null ? "" : q.titleKey;
        if (!key.startsWith("alvovik.encounter.")) {
            return "";
        }
        // "alvovik.encounter.ambush.title" gives "ambush"; a key ending in anything other than
        // ".title" keeps its ending.
        String id = key.substring("alvovik.encounter.".length()).replaceFirst("\\.title$", "");
        // The traveler encounter's title key differs from its id.
        return id.equals("traveler") ? "lost_traveler" : id;
    }

    /** A quest was completed. */
    public static void questCompleted(ServerPlayer player, Quest q, long coins) {
        Map<String, String> f = questFields(q);
        f.put("coins", String.valueOf(coins));
        // The coins are both a text field and the event value, so graphs can use the amount either
        // way.
        GraphEngine.fire(player.level().getServer(), "quest_completed", player.getUUID(), f, coins);
        // Encounter quests fire a second, encounter-specific event after the general one.
        if (q.source == QuestSource.ENCOUNTER) {
            // Map.of throws on a null value; encounterId() never returns null.
            GraphEngine.fire(player.level().getServer(), "encounter_won", player.getUUID(),
                    Map.of("encounter", encounterId(q)), 1.0);
        }
    }

    /** A quest was failed. */
    public static void questFailed(ServerPlayer player, Quest q, String reason) {
        Map<String, String> f = questFields(q);
        f.put("reason", reason);
        GraphEngine.fire(player.level().getServer(), "quest_failed", player.getUUID(), f, 1.0);
        if (q.source == QuestSource.ENCOUNTER) {
            // Map.of throws on null, so reason must not be null.
            GraphEngine.fire(player.level().getServer(), "encounter_failed", player.getUUID(),
                    Map.of("encounter", encounterId(q), "reason", reason), 1.0);
        }
    }

    /** The daily quest was done. */
    public static void dailyDone(ServerPlayer player, int streak) {
        // The streak is both a field and the value.
        GraphEngine.fire(player.level().getServer(), "daily_done", player.getUUID(),
                Map.of("streak", String.valueOf(streak)), streak);
    }

    /** The player was promoted to a new rank. */
    public static void rankUp(ServerPlayer player, int rank) {
        // The rank is sent as a display name for text and as an index, which is also the value,
        // for comparisons.
        GraphEngine.fire(player.level().getServer(), "rank_up", player.getUUID(),
                Map.of("rank", Ranks.name(rank).getString(), "rank_index", String.valueOf(rank)),
                rank);
    }

    /** A community goal was reached; fires once, with the helpers for reward effects. */
    public static void goalReached(MinecraftServer server, Component title, List<UUID> helpers) {
        // No player UUID; the helpers list goes to the engine, and its size is both a field and
        // the value.
        GraphEngine.fire(server, "goal_reached", null,
                Map.of("goal", title.getString(), "helpers", String.valueOf(helpers.size())),
                helpers.size(), helpers);
    }

    /** A bounty was claimed, killing the marked player. */
    public static void bountyClaimed(ServerPlayer killer, ServerPlayer victim, long coins) {
        GraphEngine.fire(killer.level().getServer(), "bounty_claimed", killer.getUUID(),
                Map.of("victim", victim.getGameProfile().getName(), "coins", String.valueOf(coins)),
                coins);
    }

    /** A player logged in; first tells whether it's their first time. */
    public static void login(ServerPlayer player, boolean first) {
        // The flag is sent as the text "true" or "false".
        GraphEngine.fire(player.level().getServer(), "player_login", player.getUUID(),
                Map.of("first", String.valueOf(first)), 1.0);
    }

    /** A quest was accepted. */
    public static void questAccepted(ServerPlayer player, Quest q) {
        GraphEngine.fire(player.level().getServer(), "quest_accepted", player.getUUID(), questFields(q), 1.0);
    }

    /** The player talked to an NPC. */
    public static void npcTalk(ServerPlayer player, String role, String reply, String npc) {
        // Map.of throws on a null value, so role, reply and npc must all be non-null.
        GraphEngine.fire(player.level().getServer(), "npc_talk", player.getUUID(),
                Map.of("role", role, "reply", reply, "npc", npc), 1.0);
    }

    /** A player shop buy or sell went through. */
    public static void shopSale(ServerPlayer player, String side, String kind, String seller, String buyer,
            String item, int count, long coins, String shop) {
        // A HashMap instead of Map.of, since Map.of allows at most ten pairs and rejects null
        // values.
        Map<String, String> f = new HashMap<>();
        f.put("side", side);
        f.put("kind", kind);
        f.put("seller", seller);
        f.put("buyer", buyer);
        f.put("item", item);
        f.put("count", String.valueOf(count));
        f.put("coins", String.valueOf(coins));
        f.put("shop", shop);
        // The coins are both a field and the value; the event goes to the given player whichever
        // side they were on.
        GraphEngine.fire(player.level().getServer(), "shop_sale", player.getUUID(), f, coins);
    }
}
