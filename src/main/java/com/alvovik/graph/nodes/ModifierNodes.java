/*
 * Registers the modifier node types, which rewrite the run context's shared amount or target list
 * instead of acting on the world. Each executor mutates ctx and returns Outcome.out() so the path
 * continues. It returns a failed outcome instead when input is unusable: division by zero, a
 * non-numeric field, or an offline centre player. Amount nodes read whatever amount earlier nodes
 * on the path left, so setting, reshaping, clamping and rounding compose in path order. The
 * targets node replaces ctx.targets with UUIDs drawn from the current online player list.
 */
package com.alvovik.graph.nodes;

import com.alvovik.graph.GraphNode;
import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.Outcome;
import com.alvovik.graph.Prop;
import com.alvovik.graph.RunContext;
import com.alvovik.twitch.TwitchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * The modifier nodes — they don't act themselves, they change what the rest of
 * the path acts on: {@code ctx.amount} and {@code ctx.targets}.
 *
 * <ul>
 *   <li>{@code set_amount}, {@code random_amount}, {@code math},
 *       {@code amount_from_field}, {@code clamp}, {@code round} — quantity
 *       control. {@code amount_from_field} reads a numeric field (such as
 *       "bits") into the amount</li>
 *   <li>{@code targets} — resolve who the following nodes act on</li>
 * </ul>
 */
public final class ModifierNodes {
    private ModifierNodes() {}

    /** Who a {@code targets} node resolves. */
    public static final List<String> TARGET_MODES = List.of(
            "player", "all_online", "all_live", "random_online", "nearby");

    /**
     * Fixes the category to MODIFIER for each registration below.
     */
    private static NodeType.Builder modifier(String id, NodeType.Exec exec) {
        return NodeType.builder(id, NodeCategory.MODIFIER, exec);
    }

    /** Push this category's node types into {@code add}. */
    public static void register(Consumer<NodeType> add) {
        add.accept(modifier("set_amount", (n, ctx) -> {
            // Overwrites the amount outright, discarding anything earlier nodes set.
            ctx.amount = n.numberProp("value", 1);
            return Outcome.out();
        }).props(Prop.number("value", 1, -1_000_000, 1_000_000)).build());

        add.accept(modifier("random_amount", (n, ctx) -> {
            int min = n.intProp("min", 1);
            int max = n.intProp("max", 5);
            // An inverted range collapses to min.
            if (max < min) max = min;
            // nextInt(max - min + 1) makes both ends inclusive: min 1 and max 5 draw 0 to 4 and
            // give 1 to 5. The prop bounds keep the span at or below 2,000,001, so it fits in an
            // int.
            ctx.amount = min + ctx.server.overworld().getRandom().nextInt(max - min + 1);
            return Outcome.out();
        }).props(Prop.integer("min", 1, -1_000_000, 1_000_000), Prop.integer("max", 5, -1_000_000, 1_000_000)).build());

        add.accept(modifier("math", (n, ctx) -> {
            double v = n.numberProp("value", 2);
            switch (n.prop("op")) {
                case "+" -> ctx.amount += v;
                case "-" -> ctx.amount -= v;
                case "/" -> {
                    // Fails before touching the amount, so it keeps its previous value.
                    if (v == 0) return Outcome.failed("divide by zero");
                    ctx.amount /= v;
                }
                // Covers "*" and any unrecognised op.
                default -> ctx.amount *= v;
            }
            return Outcome.out();
        }).props(Prop.choice("op", "*", List.of("+", "-", "*", "/")),
                Prop.number("value", 2, -1_000_000, 1_000_000)).build());

        add.accept(modifier("amount_from_field", (n, ctx) -> {
            String field = n.prop("field").trim();
            // NaN marks a field that is missing or not numeric.
            double v = ctx.number(field, Double.NaN);
            if (Double.isNaN(v)) return Outcome.failed("field '" + field + "' isn't a number");
            double div = n.numberProp("divide_by", 1);
            // A divisor of 0 is treated as 1. For example, bits 500 with divide_by 100 gives 5.
            ctx.amount = div == 0 ? v : v / div;
            return Outcome.out();
        }).props(Prop.requiredText("field", "bits"), Prop.number("divide_by", 1, 0.001, 1_000_000)).build());

        add.accept(modifier("clamp", (n, ctx) -> {
            double min = n.numberProp("min", 1);
            double max = n.numberProp("max", 10);
            // If max is below min, max is raised to min, so min 5 and max 3 pin the amount to 5.
            // Amount 12 clamped to 1..10 gives 10.
            ctx.amount = Math.max(min, Math.min(Math.max(min, max), ctx.amount));
            return Outcome.out();
        }).props(Prop.number("min", 1, -1_000_000, 1_000_000), Prop.number("max", 10, -1_000_000, 1_000_000)).build());

        add.accept(modifier("round", (n, ctx) -> {
            ctx.amount = switch (n.prop("mode")) {
                case "floor" -> Math.floor(ctx.amount);
                case "ceil" -> Math.ceil(ctx.amount);
                // Math.round rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2. This also
                // covers any unrecognised mode.
                default -> Math.round(ctx.amount);
            };
            return Outcome.out();
        }).props(Prop.choice("mode", "round", List.of("round", "floor", "ceil"))).build());

        add.accept(modifier("targets", ModifierNodes::targets)
                .setsTargets()
                .props(Prop.choice("mode", "player", TARGET_MODES), Prop.integer("radius", 32, 1, 256))
                .build());
    }

    /** Resolve the target set from the node's mode, drawing on the players currently online. */
    private static Outcome targets(GraphNode n, RunContext ctx) {
        List<ServerPlayer> online = ctx.server.getPlayerList().getPlayers();
        List<UUID> out = new ArrayList<>();
        switch (n.prop("mode")) {
            case "all_online" -> online.forEach(p -> out.add(p.getUUID()));
            case "all_live" -> online.stream()
                    .filter(p -> TwitchManager.isLive(p.getUUID()))
                    .forEach(p -> out.add(p.getUUID()));
            case "random_online" -> {
                // With nobody online, the target list stays empty.
                if (!online.isEmpty()) out.add(online.get(ctx.server.overworld().getRandom().nextInt(online.size())).getUUID());
            }
            case "nearby" -> {
                ServerPlayer centre = ctx.onlinePlayer();
                if (centre == null) return Outcome.failed("player is offline");
                // The radius is compared squared, and only players in the centre's level count.
                // The centre player is included at distance 0.
                double r = n.intProp("radius", 32);
                for (ServerPlayer p : online) {
                    if (p.level() == centre.level() && p.distanceToSqr(centre) <= r * r) out.add(p.getUUID());
                }
            }
            // The player mode and any unrecognised mode target only the run's own player, if there
            // is one.
            default -> { if (ctx.player != null) out.add(ctx.player); } // "player"
        }
        // The previous targets are replaced entirely. An empty result still continues, with only a
        // note.
        ctx.targets = out;
        if (out.isEmpty()) ctx.note("no targets");
        return Outcome.out();
    }
}
