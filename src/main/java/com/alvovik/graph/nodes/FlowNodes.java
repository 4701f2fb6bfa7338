package com.alvovik.graph.nodes;

import com.alvovik.graph.GraphNode;
import com.alvovik.graph.GraphWaits;
import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.Outcome;
import com.alvovik.graph.Prop;
import com.alvovik.graph.RunContext;
import com.alvovik.quest.Targets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Flow-control nodes: delay / repeat / weighted_random / sequence and the
 * outcome waits {@code wait_for_kills} and {@code wait_for}.
 *
 * <ul>
 *   <li>{@code delay} — wait a while, then continue</li>
 *   <li>{@code repeat} — run the {@code each} branch a few times, spaced apart</li>
 *   <li>{@code weighted_random} — roll once, take exactly one of N output branches
 *       weighted by the {@code weights} CSV (one weight per output)</li>
 *   <li>{@code sequence} — run all four branches</li>
 *   <li>{@code wait_for_kills} — for {@code seconds}, wait until the mobs this graph
 *       spawned are killed, or time runs out</li>
 *   <li>{@code wait_for} — wait for an event matching {@code event} +
 *       {@code target}, counted {@code count} times, or time runs out</li>
 * </ul>
 */
public final class FlowNodes {
    private FlowNodes() {}

    /** Longest {@code delay}/{@code repeat} gap, seconds. */
    public static final int MAX_DELAY = 600;
    /** Most {@code repeat} runs. */
    public static final int MAX_REPEAT = 20;
    /** Most weights (and so output branches) a {@code weighted_random} node uses. */
    public static final int MAX_BRANCHES = 8;

    /** The events {@code wait_for} can listen for. */
    public static final List<String> WAIT_EVENTS = List.of("kill", "mine", "craft", "smelt", "fish",
            "breed", "tame", "trade", "quest", "die", "chat", "arrive", "deliver");

    /** Outputs of the outcome waits. */
    public static final String KILLED = "killed";
    public static final String TIMEOUT = "timeout";

    /**
     * The {@code weights} prop as numbers: CSV in prop order, unparsable entries and
     * negatives count as 0, capped at {@link #MAX_BRANCHES}.
     */
    public static List<Double> weights(GraphNode n) {
        List<Double> out = new ArrayList<>();
        // Entries past MAX_BRANCHES are dropped and don't add to the total. Bad or negative
        // entries still take a slot, so the branch numbering stays aligned with CSV positions.
        for (String part : n.prop("weights").split(",")) {
            if (out.size() >= MAX_BRANCHES) break;
            double w;
            try {
                w = Double.parseDouble(part.trim());
            } catch (NumberFormatException e) {
                w = 0;
            }
            out.add(Math.max(0, w));
        }
        return out;
    }

    /** "1","2",…,"n" — the names of a row of numbered outputs. */
    private static List<String> numbered(int count) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= count; i++) out.add(String.valueOf(i));
        return out;
    }

    /**
     * What to listen for: an empty target, an explicit {@code any}, or the
     * {@code die} event wait for anything. Chat and quest targets are lower-cased,
     * arrival types are kept as lower-cased names, everything else is normalized.
     */
    public static String waitTarget(String event, String raw) {
        String t = raw.trim();
        // For the die event the target is always ignored.
        if (t.isEmpty() || t.equalsIgnoreCase("any") || event.equals("die")) return "any";
        return switch (event) {
            case "chat", "quest" -> t.toLowerCase(Locale.ROOT); // message / task title, not ids
            // Arrival types must stay plain lower-case words. Running them through
            // Targets.normalize would turn them into ids that don't match.
            case "arrive" -> isArrivalType(t) ? t.toLowerCase(Locale.ROOT) : Targets.normalize(t);
            default -> Targets.normalize(t);
        };
    }

    /** Whether the target names an arrival type (travel, biome or structure) rather than an id. */
    public static boolean isArrivalType(String target) {
        String t = target.toLowerCase(Locale.ROOT);
        return t.equals("travel") || t.equals("explore_biome") || t.equals("visit_structure");
    }

    public static void register(Consumer<NodeType> add) {
        add.accept(NodeType.builder("delay", NodeCategory.FLOW, (n, ctx) ->
                        Outcome.later("out", n.intProp("seconds", 5)))
                .props(Prop.integer("seconds", 5, 1, MAX_DELAY))
                .build());

        add.accept(NodeType.builder("repeat", NodeCategory.FLOW, (n, ctx) -> {
            // Clamps again at run time, giving 1..MAX_REPEAT runs whatever the stored props hold.
            int times = Math.max(1, Math.min(MAX_REPEAT, n.intProp("times", 3)));
            int every = Math.max(0, Math.min(MAX_DELAY, n.intProp("every", 2)));
            int[] at = new int[times];
            // The first run fires at 0. Offsets are capped at MAX_DELAY, so with every = 60 and
            // times = 20 the later runs all bunch up at 600 s.
            for (int i = 0; i < times; i++) at[i] = Math.min(MAX_DELAY, i * every);
            return Outcome.later("each", at);
        }).outputs(List.of("each"))
                .props(Prop.integer("times", 3, 1, MAX_REPEAT), Prop.integer("every", 2, 0, MAX_DELAY))
                .build());

        add.accept(NodeType.builder("weighted_random", NodeCategory.FLOW, (n, ctx) -> {
                    List<Double> weights = weights(n);
                    double total = weights.stream().mapToDouble(Double::doubleValue).sum();
                    // Zero-weight branches can never be picked. If all weights are zero, the node
                    // errors instead of choosing.
                    if (total <= 0) return Outcome.failed("no weights above 0");
                    // The roll is in [0, total). Subtracting weights in order picks branch i when
                    // the roll falls in its slice. For example, weights 1,3 give branch 2 when the
                    // roll lands in [1,4).
                    double roll = ctx.server.overworld().getRandom().nextDouble() * total;
                    for (int i = 0; i < weights.size(); i++) {
                        roll -= weights.get(i);
                        if (roll < 0) {
                            ctx.note("picked branch " + (i + 1));
                            return Outcome.go(String.valueOf(i + 1));
                        }
                    }
                    // This fallback also returns the last output even if its own weight is 0.
                    return Outcome.go(String.valueOf(weights.size())); // float rounding may land on the very edge
                })
                // One pin per weight: editing the CSV grows or shrinks the outputs to suit.
                .outputs(n -> numbered(Math.max(1, weights(n).size())))
                .props(Prop.requiredText("weights", "1,1"))
                .build());

        add.accept(NodeType.builder("sequence", NodeCategory.FLOW, (n, ctx) -> Outcome.all())
                .outputs(numbered(4))
                .build());

        add.accept(NodeType.builder("wait_for_kills", NodeCategory.FLOW, FlowNodes::waitForKills)
                .outputs(List.of(KILLED, TIMEOUT))
                .fields("killed", "spawned", "killer")
                .props(Prop.integer("seconds", 60, 1, GraphWaits.MAX_SECONDS),
                        Prop.choice("need", "all", List.of("all", "one")),
                        Prop.choice("killer", "targets", List.of("targets", "anyone")))
                .build());

        add.accept(NodeType.builder("wait_for", NodeCategory.FLOW, FlowNodes::waitFor)
                .usesTargets()
                .outputs(List.of("done", TIMEOUT))
                .fields("progress", "by")
                .props(Prop.choice("event", "kill", WAIT_EVENTS),
                        Prop.text("target", "any"),
                        Prop.integer("count", 1, 1, 10_000),
                        Prop.integer("seconds", 120, 1, GraphWaits.MAX_SECONDS))
                .build());
    }

    // ------------------------------------------------------------ outcome waits

    /**
     * {@code wait_for_kills}: wait until the mobs this graph spawned are killed
     * ({@code all}) or the first of them is ({@code one}), or the time runs out.
     * {@code killer: anyone} counts kills by anybody, not just the targets.
     */
    private static Outcome waitForKills(GraphNode n, RunContext ctx) {
        int seconds = n.intProp("seconds", 60);
        int spawned = ctx.spawned.size();

        // A dry run takes the killed path without waiting.
        if (ctx.dryRun) {
            ctx.note("would wait up to " + seconds + "s for the spawned mobs to be killed");
            return Outcome.go(KILLED);
        }
        // With no spawned mobs, the node goes straight to timeout with zeroed fields. Otherwise
        // the wait would never be satisfied.
        if (spawned == 0) {
            ctx.fields.put("killed", "0");
            ctx.fields.put("spawned", "0");
            ctx.note("nothing was spawned, so there's nothing to wait for");
            return Outcome.go(TIMEOUT);
        }

        if (GraphWaits.waitForKills(n, ctx, seconds, n.prop("killer").equals("anyone"),
                !n.prop("need").equals("one"), KILLED, TIMEOUT)) {
            ctx.note("waiting up to " + seconds + "s for " + spawned + " to be killed");
        }
        // stop ends this path here; continuing depends on GraphWaits. The note is written only
        // when the wait was registered.
        return Outcome.stop();
    }

    /**
     * {@code wait_for}: wait for {@code count} matching events, continuing on
     * {@code done}, or on {@code timeout} once the time runs out. Fails when there
     * is neither a player nor any target to wait for.
     */
    private static Outcome waitFor(GraphNode n, RunContext ctx) {
        String event = n.prop("event");
        int seconds = n.intProp("seconds", 120);
        // Floors the count at 1, so a wait needs at least one event.
        int count = Math.max(1, n.intProp("count", 1));
        String target = waitTarget(event, n.prop("target"));

        if (ctx.dryRun) {
            ctx.note("would wait up to " + seconds + "s for " + event + " " + target + " ×" + count);
            return Outcome.go("done"); // a dry run can't exercise an outcome wait
        }
        if (ctx.targets.isEmpty() && ctx.player == null) return Outcome.failed("nobody to wait for");
        if (GraphWaits.waitForEvent(n, ctx, seconds, event, target, count, "done", TIMEOUT)) {
            ctx.note("waiting up to " + seconds + "s for " + event + " " + target + " ×" + count);
        }
        return Outcome.stop();
    }
}
