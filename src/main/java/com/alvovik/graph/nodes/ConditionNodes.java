/*
 * Registers the gating node types of the condition category. Each executor reads its node's props,
 * consults the run context and outside managers (the overworld random source, cooldown and limit
 * counters, stream state, quest rank, encounters), and returns a pass outcome holding true or
 * false, usually after writing a note saying why. Cooldown and limit share keys built by scopeKey
 * from graph id, node id and a scope suffix. Both record a use only when the run is not a dry run,
 * so previewing a graph never consumes them. failNote pairs a note with a false pass for the
 * player checks.
 */
package com.alvovik.graph.nodes;

import com.alvovik.encounter.EncounterManager;
import com.alvovik.graph.GraphEngine;
import com.alvovik.graph.GraphNode;
import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.Outcome;
import com.alvovik.graph.Prop;
import com.alvovik.graph.PropKind;
import com.alvovik.graph.RunContext;
import com.alvovik.quest.QuestManager;
import com.alvovik.twitch.TwitchManager;
import com.alvovik.util.ItemSpecs;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The condition nodes — gating steps. Each reads its props, asks the relevant
 * manager, and passes or fails with a note explaining why.
 *
 * <ul>
 *   <li>{@code chance}, {@code compare}, {@code cooldown}, {@code limit},
 *       {@code rank_at_least}, {@code is_live}, {@code effects_enabled} — scalar gates</li>
 *   <li>{@code has_item} — does the player have {@code count × item}?</li>
 *   <li>{@code player_state} — valid player (not AFK / not in creative or spectator /
 *       not sleeping / not dead), allowed dimension, min spawn distance, no current
 *       encounter, and day/night</li>
 * </ul>
 */
public final class ConditionNodes {
    private ConditionNodes() {}

    /** Where a cooldown/limit is counted. */
    public static final List<String> SCOPES = List.of("player", "target", "global");

    /** Operators for {@code compare}. {@code contains} checks, ignoring case, whether the field holds the value. */
    public static final List<String> COMPARISONS = List.of(">=", ">", "<=", "<", "==", "!=", "contains");

    /**
     * Fixes the category to CONDITION so each registration below only supplies an id and an
     * executor.
     */
    private static NodeType.Builder condition(String id, NodeType.Exec exec) {
        return NodeType.builder(id, NodeCategory.CONDITION, exec);
    }

    /** Push this category's node types into {@code add}. */
    public static void register(Consumer<NodeType> add) {
        // nextDouble is in [0,1), so percent 0 never passes and percent 100 always does; with
        // percent 25, a draw of 0.31 gives 31 < 25, which fails.
        add.accept(condition("chance", (n, ctx) -> {
            double pct = n.numberProp("percent", 50);
            boolean pass = ctx.server.overworld().getRandom().nextDouble() * 100 < pct;
            ctx.note("chance " + trim(pct) + "%: " + (pass ? "yes" : "no"));
            return Outcome.pass(pass);
        }).props(Prop.number("percent", 50, 0, 100)).build());

        add.accept(condition("compare", ConditionNodes::compare)
                .props(Prop.requiredText("field", "amount"),
                        Prop.choice("op", ">=", COMPARISONS),
                        Prop.text("value", "1"))
                .build());

        add.accept(condition("cooldown", (n, ctx) -> {
            String key = scopeKey(n, ctx, n.prop("scope"));
            long left = GraphEngine.cooldownLeft(key);
            // The remaining time is rounded up to whole seconds by treating it as milliseconds:
            // 1500 shows as 2s and 1 shows as 1s, so the note never reads 0s while still blocked.
            if (left > 0) {
                ctx.note("cooldown: " + ((left + 999) / 1000) + "s left");
                return Outcome.pass(false);
            }
            // Only a pass starts the cooldown, so the wait is measured from the last success
            // rather than the last attempt.
            if (!ctx.dryRun) GraphEngine.startCooldown(key, n.intProp("seconds", 30));
            return Outcome.pass(true);
        }).props(Prop.integer("seconds", 30, 1, 604_800), Prop.choice("scope", "player", SCOPES)).build());

        add.accept(condition("limit", (n, ctx) -> {
            // Appending the period keeps hourly, daily and per-stream limits on the same node and
            // scope from sharing one counter.
            String key = scopeKey(n, ctx, n.prop("scope")) + ":" + n.prop("per");
            // since is the start of the counting window: hour is a rolling 3,600,000 ms back from
            // now, day is the quest day start, and stream (the default) is the player's stream
            // start, or 0 when the run has no player.
            long since = switch (n.prop("per")) {
                case "hour" -> System.currentTimeMillis() - 3_600_000L;
                case "day" -> GraphEngine.questDayStartMillis();
                default -> ctx.player == null ? 0 : TwitchManager.streamStartedAt(ctx.player);
            };
            int used = GraphEngine.limitUsed(key, since);
            int max = n.intProp("count", 3);
            // The limit is reached once uses equal the count; with count 3, a third recorded use
            // makes the next check fail.
            if (used >= max) {
                ctx.note("limit reached (" + used + "/" + max + ")");
                return Outcome.pass(false);
            }
            if (!ctx.dryRun) GraphEngine.useLimit(key, max);
            return Outcome.pass(true);
        }).props(Prop.integer("count", 3, 1, 100_000),
                Prop.choice("per", "stream", List.of("stream", "hour", "day")),
                Prop.choice("scope", "player", List.of("player", "global"))).build());

        add.accept(condition("player_state", ConditionNodes::playerState).needsPlayer()
                .props(Prop.number("not_afk_minutes", 0, 0, 1440),
                        Prop.bool("survival_only", true),
                        Prop.list("dimensions", ""),
                        Prop.integer("min_spawn_distance", 0, 0, 1_000_000),
                        Prop.bool("no_encounter", false),
                        Prop.choice("time", "any", List.of("any", "day", "night")))
                .build());

        add.accept(condition("has_item", (n, ctx) -> {
            ServerPlayer p = ctx.onlinePlayer();
            if (p == null) return failNote(ctx, "player is offline");
            // The item is parsed with a count of 1 only as a template to match. An unparsable spec
            // becomes EMPTY and returns a failed outcome rather than a false pass.
            ItemStack one = ItemSpecs.parse(n.prop("item"), 1, ctx.server.registryAccess()).orElse(ItemStack.EMPTY);
            if (one.isEmpty()) return Outcome.failed("bad item " + n.prop("item"));
            int have = ActionNodes.countItem(p, one);
            int want = n.intProp("count", 1);
            ctx.note("has " + have + "/" + want + " " + n.prop("item"));
            // Passes on at least the wanted count; holding 5 with count 3 passes.
            return Outcome.pass(have >= want);
        }).needsPlayer()
                .props(Prop.of("item", PropKind.ITEM, "minecraft:diamond", true), Prop.integer("count", 1, 1, 6_400))
                .build());

        add.accept(condition("rank_at_least", (n, ctx) -> {
            ServerPlayer p = ctx.onlinePlayer();
            // An offline player fails quietly, without a note.
            if (p == null) return Outcome.pass(false);
            return Outcome.pass(QuestManager.rank(QuestManager.profile(p)) >= n.intProp("rank", 1));
        }).needsPlayer().props(Prop.integer("rank", 1, 0, 50)).build());

        add.accept(condition("is_live", (n, ctx) -> Outcome.pass(ctx.player != null && TwitchManager.isLive(ctx.player)))
                .needsPlayer().build());

        add.accept(condition("effects_enabled",
                (n, ctx) -> Outcome.pass(ctx.player != null && TwitchManager.effectsEnabled(ctx.server, ctx.player)))
                .needsPlayer().build());
    }

    /** 50.0 → "50" for the log; 7.5 stays "7.5". */
    private static String trim(double v) {
        // Whole values are cast to long to drop the trailing ".0".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** "graphId:nodeId:<who>" — who depends on {@code scope}. */
    private static String scopeKey(GraphNode n, RunContext ctx, String scope) {
        // For example, graph "g", node "n3" and scope player give "g:n3:<player>", or
        // "g:n3:server" with no player. Target scope keys on the first target only, and any
        // unknown scope falls to the player form.
        String base = ctx.graph.id + ":" + n.id;
        return switch (scope) {
            case "global" -> base;
            case "target" -> base + ":" + (ctx.targets.isEmpty() ? "none" : ctx.targets.get(0));
            default -> base + ":" + (ctx.player == null ? "server" : ctx.player);
        };
    }

    /** Compare a context field/variable against a value; numbers compare as doubles, anything else as text. */
    private static Outcome compare(GraphNode n, RunContext ctx) {
        String field = n.prop("field").trim();
        String op = n.prop("op");
        // The value is run through ctx.fill before comparing, so it can reference context values;
        // the field side is read as-is.
        String want = ctx.fill(n.prop("value"), null).trim();
        String have = ctx.field(field);

        // contains is always a case-insensitive text check using Locale.ROOT, even when both sides
        // look numeric.
        if (op.equals("contains")) return Outcome.pass(have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT)));

        double a, b;
        // Both sides must parse as numbers. If either does not, the comparison drops to text,
        // where only == and != can pass; >=, >, <= and < always fail on text, so "abc" >= "abc" is
        // false.
        try {
            a = Double.parseDouble(have.trim());
            b = Double.parseDouble(want);
        } catch (NumberFormatException e) {
            boolean same = have.equalsIgnoreCase(want);
            return Outcome.pass(op.equals("==") ? same : op.equals("!=") && !same);
        }
        boolean pass = switch (op) {
            case ">" -> a > b;
            case "<=" -> a <= b;
            case "<" -> a < b;
            case "==" -> a == b;
            case "!=" -> a != b;
            // Covers ">=" and any unrecognised op.
            default -> a >= b;
        };
        return Outcome.pass(pass);
    }

    /** Runs each enabled player check in turn; the first one that fails decides. */
    private static Outcome playerState(GraphNode n, RunContext ctx) {
        ServerPlayer p = ctx.onlinePlayer();
        if (p == null) {
            ctx.note("player is offline");
            return Outcome.pass(false);
        }
        double afk = n.numberProp("not_afk_minutes", 0);
        // Minutes are converted to milliseconds before comparing with idle time: 5 becomes
        // 300,000. 0 disables the check.
        if (afk > 0 && EncounterManager.idleMillis(p) > afk * 60_000) {
            return failNote(ctx, "player is AFK");
        }
        if (n.boolProp("survival_only") && (p.isCreative() || p.isSpectator())) {
            return failNote(ctx, "player isn't in survival");
        }
        // Applied regardless of any prop.
        if (p.isSleeping() || p.isDeadOrDying()) return failNote(ctx, "player is asleep or dead");

        String dims = n.prop("dimensions").trim();
        if (!dims.isEmpty()) {
            String here = p.level().dimension().location().toString();
            // The list is comma-separated, and a bare path also matches its minecraft namespace,
            // so "the_nether" matches "minecraft:the_nether".
            boolean ok = Arrays.stream(dims.split(",")).map(String::trim)
                    .anyMatch(d -> d.equals(here) || ("minecraft:" + d).equals(here));
            if (!ok) return failNote(ctx, "wrong dimension (" + here + ")");
        }

        int r = n.intProp("min_spawn_distance", 0);
        // The spawn distance is only enforced in the overworld; players in other dimensions skip
        // this check.
        if (r > 0 && p.level().dimension() == Level.OVERWORLD) {
            BlockPos spawn = p.serverLevel().getSharedSpawnPos();
            // Horizontal distance is measured from the spawn block's centre using the spawn's own
            // Y, and compared squared. With r = 100 the limit is 10,000; offsets of 60 and 70 give
            // 3,600 + 4,900 = 8,500, which is too close.
            if (spawn.distToCenterSqr(p.getX(), spawn.getY(), p.getZ()) < (double) r * r) {
                return failNote(ctx, "too close to spawn");
            }
        }

        if (n.boolProp("no_encounter") && EncounterManager.hasEncounter(p)) {
            return failNote(ctx, "already in an encounter");
        }

        String time = n.prop("time");
        if (!time.equals("any")) {
            // Day is the first half of the 24,000-tick cycle, with ticks below 12,000 counting as
            // day.
            boolean day = p.level().getDayTime() % 24_000L < 12_000L;
            // Fails whenever the wanted time differs from the current one.
            if (time.equals("day") != day) return failNote(ctx, "it's " + (day ? "day" : "night"));
        }
        return Outcome.pass(true);
    }

    private static Outcome failNote(RunContext ctx, String why) {
        ctx.note(why);
        // Returns a false pass rather than a failed outcome, so a player who does not qualify is
        // treated as an ordinary gate result.
        return Outcome.pass(false);
    }
}
