/*
 * Registers the story graph's trigger node types by handing each one, built, to a caller-supplied
 * consumer. Every type comes from one builder that fixes the TRIGGER category and an exec that
 * only returns the output outcome, so triggers never branch themselves. Each registration sets a
 * scope and, for most types, the event field names, editable properties and a filter predicate
 * over the node and the event's string fields. Choice properties default to "any", which anyOr
 * accepts for every value, while numeric thresholds read event fields through num. The list
 * helpers turn enum values into those choice lists.
 */
package com.alvovik.graph.nodes;

import com.alvovik.encounter.EncounterType;
import com.alvovik.graph.GraphNode;
import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.Outcome;
import com.alvovik.graph.Prop;
import com.alvovik.guild.GuildDialogue;
import com.alvovik.guild.GuildRole;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The trigger nodes a story runs from: Twitch alerts and chat, the player's own achievements, the
 * in-world guild, timers, and debug. Each trigger declares the fields it carries, its property
 * knobs, and an optional filter over the event's fields; filters with "any" choices let every
 * value through.
 */
public final class TriggerNodes {

    /**
     * The ids the types are registered under; register uses each of these 25 constants exactly
     * once.
     */
    public static final String TWITCH_FOLLOW = "twitch_follow";
    public static final String TWITCH_SUB = "twitch_sub";
    public static final String TWITCH_GIFT = "twitch_gift";
    public static final String TWITCH_CHEER = "twitch_cheer";
    public static final String TWITCH_RAID = "twitch_raid";
    public static final String TWITCH_REDEEM = "twitch_redeem";
    public static final String TWITCH_CHAT = "twitch_chat";
    public static final String TWITCH_ONLINE = "twitch_online";
    public static final String TWITCH_OFFLINE = "twitch_offline";
    public static final String QUEST_COMPLETED = "quest_completed";
    public static final String QUEST_FAILED = "quest_failed";
    public static final String DAILY_DONE = "daily_done";
    public static final String GOAL_REACHED = "goal_reached";
    public static final String ENCOUNTER_WON = "encounter_won";
    public static final String ENCOUNTER_FAILED = "encounter_failed";
    public static final String RANK_UP = "rank_up";
    public static final String BOUNTY_CLAIMED = "bounty_claimed";
    public static final String QUEST_ACCEPTED = "quest_accepted";
    public static final String NPC_TALK = "npc_talk";
    public static final String SHOP_SALE = "shop_sale";
    public static final String TIMER = "timer";
    public static final String GLOBAL_TIMER = "global_timer";
    public static final String NEW_DAY = "new_day";
    public static final String PLAYER_LOGIN = "player_login";
    public static final String TEST = "test";
    /** Ordered role ladder, lowest to highest. */
    public static final List<String> CHAT_ROLES = List.of("everyone", "subscriber", "vip", "moderator", "broadcaster");

    private TriggerNodes() {
    }

    /** Shared exec for every trigger: passes straight on to the output. */
    private static final NodeType.Exec PASS_ON = (node, ctx) -> Outcome.out();

    /**
     * Every trigger starts here, so all of them share the TRIGGER category and the PASS_ON exec,
     * and only scope, fields, props and filter differ.
     */
    private static NodeType.Builder trigger(String id, NodeType.Scope scope) {
        return NodeType.builder(id, NodeCategory.TRIGGER, PASS_ON).scope(scope);
    }

    /** "any" plus the supplied values, for trigger property choice lists. */
    public static List<String> withAny(List<String> ids) {
        // Builds a new mutable list with "any" first, e.g. ["a", "b"] becomes ["any", "a", "b"];
        // if the input already holds "any" it appears twice.
        var out = new ArrayList<String>();
        out.add("any");
        out.addAll(ids);
        return out;
    }

    /**
     * Lists each QuestType id in declaration order, as a new list on every call.
     */
    public static List<String> questTypes() {
        var out = new ArrayList<String>();
        for (QuestType t : QuestType.values()) {
            out.add(t.id);
        }
        return out;
    }

    /**
     * Lists each QuestTier id in declaration order, as a new list on every call.
     */
    public static List<String> tiers() {
        var out = new ArrayList<String>();
        for (QuestTier t : QuestTier.values()) {
            out.add(t.id);
        }
        return out;
    }

    /**
     * Lists each EncounterType id in declaration order, as a new list on every call.
     */
    public static List<String> encounters() {
        var out = new ArrayList<String>();
        for (EncounterType t : EncounterType.values()) {
            out.add(t.id);
        }
        return out;
    }

    /**
     * Unlike the other helpers this uses the constant names, lowercased with Locale.ROOT so the
     * result does not depend on the default locale.
     */
    private static List<String> sources() {
        var out = new ArrayList<String>();
        for (QuestSource s : QuestSource.values()) {
            out.add(s.name().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** True when the node's prop is empty or "any", or matches the event field ignoring case. */
    private static boolean anyOr(GraphNode node, String prop, Map<String, String> fields, String field) {
        // The literal "any" is matched case-sensitively. A missing event field reads as "", so a
        // specific prop never matches an event without that field; prop "gold" against field
        // "GOLD" matches.
        String want = node.prop(prop);
        return want.isEmpty() || want.equals("any")
                || want.equalsIgnoreCase(fields.getOrDefault(field, ""));
    }

    /**
     * A missing key parses as "0", and unparseable text also yields 0. For example, bits "abc"
     * passes only a zero threshold.
     */
    private static double num(Map<String, String> fields, String key) {
        try {
            return Double.parseDouble(fields.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Every stored quest filter matches the event's fields. */
    private static final NodeType.Filter QUEST_FILTER = (n, f) -> anyOr(n, "type", f, "quest_type")
            && anyOr(n, "tier", f, "quest_tier") && anyOr(n, "source", f, "quest_source");

    /**
     * The consumer receives the types in the order written here.
     */
    public static void register(Consumer<NodeType> add) {
        // Twitch.
        add.accept(trigger(TWITCH_FOLLOW, NodeType.Scope.TWITCH).fields("user").build());
        add.accept(trigger(TWITCH_SUB, NodeType.Scope.TWITCH)
                .fields("user", "tier", "months", "message").build());
        add.accept(trigger(TWITCH_GIFT, NodeType.Scope.TWITCH)
                .fields("user", "count", "tier").build());
        // Passes when the parsed bits reach min_bits; min_bits falls back to 0 when unset. With
        // bits "250", min_bits 100 passes and 300 does not.
        add.accept(trigger(TWITCH_CHEER, NodeType.Scope.TWITCH)
                .fields("user", "bits", "message")
                .props(Prop.integer("min_bits", 1, 0, 1_000_000))
                .filter((n, f) -> num(f, "bits") >= n.intProp("min_bits", 0)).build());
        // Same threshold pattern as cheers, comparing viewers against min_viewers.
        add.accept(trigger(TWITCH_RAID, NodeType.Scope.TWITCH)
                .fields("user", "viewers")
                .props(Prop.integer("min_viewers", 0, 0, 1_000_000))
                .filter((n, f) -> num(f, "viewers") >= n.intProp("min_viewers", 0)).build());
        // Redemptions: an optional, case insensitive reward name filter.
        add.accept(trigger(TWITCH_REDEEM, NodeType.Scope.TWITCH)
                .fields("user", "reward", "input", "cost")
                .props(Prop.text("reward", ""))
                .filter((n, f) -> n.prop("reward").isBlank()
                        || n.prop("reward").trim().equalsIgnoreCase(f.getOrDefault("reward", "")))
                .build());
        // "who" is a minimum on the role ladder, not an exact match.
        add.accept(trigger(TWITCH_CHAT, NodeType.Scope.TWITCH)
                .fields("user", "message", "args", "role")
                .props(Prop.requiredText("command", "!hello"), Prop.choice("who", "everyone", CHAT_ROLES))
                .filter((n, f) -> {
                    // Only the first whitespace-separated token is compared, case-insensitively,
                    // against the trimmed command, so "!HELLO there" matches "!hello". An empty
                    // message yields [""] and matches only an empty command.
                    String msg = f.getOrDefault("message", "").trim();
                    String first = msg.split("\\s+", 2)[0];
                    if (!first.equalsIgnoreCase(n.prop("command").trim())) return false;
                    // Compares ladder positions. An event role "vip" (2) passes who "subscriber"
                    // (1). An unknown event role gives -1 and always fails, because an unknown
                    // "who" is clamped to 0 ("everyone").
                    return CHAT_ROLES.indexOf(f.getOrDefault("role", "everyone"))
                            >= Math.max(0, CHAT_ROLES.indexOf(n.prop("who")));
                }).build());
        // Online and offline declare no fields, props or filter.
        add.accept(trigger(TWITCH_ONLINE, NodeType.Scope.TWITCH).build());
        add.accept(trigger(TWITCH_OFFLINE, NodeType.Scope.TWITCH).build());
        // Quests & guild.
        // Quest type/tier/source filters shared by the quest triggers.
        List<Prop> questFilters = List.of(
                Prop.choice("type", "any", withAny(questTypes())),
                Prop.choice("tier", "any", withAny(tiers())),
                Prop.choice("source", "any", withAny(sources())));
        // QUEST_FILTER needs type, tier and source to all match. Each toArray call makes a new
        // array, but the three quest types share the same Prop objects.
        add.accept(trigger(QUEST_COMPLETED, NodeType.Scope.PLAYER)
                .fields("quest_type", "quest_tier", "quest_source", "coins")
                .props(questFilters.toArray(Prop[]::new)).filter(QUEST_FILTER).build());
        // Failed quests carry no coins field, unlike completions.
        add.accept(trigger(QUEST_FAILED, NodeType.Scope.PLAYER)
                .fields("quest_type", "quest_tier", "quest_source")
                .props(questFilters.toArray(Prop[]::new)).filter(QUEST_FILTER).build());
        // Daily, goal, rank and bounty triggers declare fields but no props or filter.
        add.accept(trigger(DAILY_DONE, NodeType.Scope.PLAYER).fields("streak").build());
        add.accept(trigger(GOAL_REACHED, NodeType.Scope.GLOBAL).fields("goal", "helpers").build());
        // The prop and the event field share the name "encounter".
        add.accept(trigger(ENCOUNTER_WON, NodeType.Scope.PLAYER)
                .fields("encounter")
                .props(Prop.choice("encounter", "any", withAny(encounters())))
                .filter((n, f) -> anyOr(n, "encounter", f, "encounter")).build());
        // Failed encounters use the same encounter choice and filter as wins.
        add.accept(trigger(ENCOUNTER_FAILED, NodeType.Scope.PLAYER)
                .fields("encounter")
                .props(Prop.choice("encounter", "any", withAny(encounters())))
                .filter((n, f) -> anyOr(n, "encounter", f, "encounter")).build());
        add.accept(trigger(RANK_UP, NodeType.Scope.PLAYER)
                .fields("rank", "rank_index").build());
        add.accept(trigger(BOUNTY_CLAIMED, NodeType.Scope.PLAYER)
                .fields("victim", "coins").build());
        add.accept(trigger(QUEST_ACCEPTED, NodeType.Scope.PLAYER)
                .fields("quest_type", "quest_tier", "quest_source", "quest")
                .props(questFilters.toArray(Prop[]::new)).filter(QUEST_FILTER).build());
        // Collects each GuildRole id so talk triggers can filter by NPC role.
        List<String> roles = new ArrayList<>();
        for (GuildRole role : GuildRole.values()) {
            roles.add(role.id);
        }
        // Both role and reply must match; GuildDialogue.TALK supplies the reply choices.
        add.accept(trigger(NPC_TALK, NodeType.Scope.PLAYER)
                .fields("role", "reply", "npc")
                .props(Prop.choice("role", "any", withAny(roles)),
                       Prop.choice("reply", "any", withAny(GuildDialogue.TALK)))
                .filter((n, f) -> anyOr(n, "role", f, "role")
                        && anyOr(n, "reply", f, "reply")).build());
        // Shops: every completed purchase or sale, filtered by side (bought/sold) and kind
        // (player/server).
        add.accept(trigger(SHOP_SALE, NodeType.Scope.PLAYER)
                .fields("side", "kind", "seller", "buyer", "item", "count", "coins", "shop")
                .props(Prop.choice("side", "any", withAny(List.of("bought", "sold"))),
                       Prop.choice("kind", "any", withAny(List.of("player", "server"))))
                .filter((n, f) -> anyOr(n, "side", f, "side") && anyOr(n, "kind", f, "kind"))
                .build());
        // Time.
        add.accept(trigger(TIMER, NodeType.Scope.PLAYER)
                .props(Prop.integer("seconds", 60, 5, 86_400)).build());
        // Same "seconds" prop as the per-player timer, but with GLOBAL scope and a different first
        // value.
        add.accept(trigger(GLOBAL_TIMER, NodeType.Scope.GLOBAL)
                .props(Prop.integer("seconds", 300, 5, 86_400)).build());
        // New-day events carry only the day field.
        add.accept(trigger(NEW_DAY, NodeType.Scope.GLOBAL).fields("day").build());
        // Lifecycle & debug.
        add.accept(trigger(PLAYER_LOGIN, NodeType.Scope.PLAYER).fields("first").build());
        // The debug trigger carries just a user field, with no filter.
        add.accept(trigger(TEST, NodeType.Scope.PLAYER).fields("user").build());
    }
}
