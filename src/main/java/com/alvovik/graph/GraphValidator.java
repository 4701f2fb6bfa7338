package com.alvovik.graph;

import com.alvovik.graph.nodes.FlowNodes;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Targets;
import com.alvovik.util.ItemSpecs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Catches node graphs that can't work, before anyone tries to run them.
 *
 * <p>Problems come in two severities:
 *
 * <ul>
 * <li><b>Error</b>: the graph can't do what it says (unknown entity, a loop, a wire to a
 *     missing node).</li>
 * <li><b>Warning</b>: probably wrong but not necessarily, e.g. a constant over the server
 *     cap that gets clamped at run time.</li>
 * </ul>
 *
 * <p>Registry lookups for items are optional: with no registries, item settings aren't
 * checked.
 */
public final class GraphValidator {
    private GraphValidator() {
    }

    /**
     * Runs every check over a graph. Registries may be null; item checks are skipped in
     * that case.
     */
    public static List<Problem> validate(Graph g,
                                         @Nullable HolderLookup.Provider registries, Caps caps) {
        List<Problem> out = new ArrayList<>();
        // Size limits are checked up front and don't stop the run; the remaining checks still
        // report alongside them.
        if (g.nodes.size() > Graph.MAX_NODES) out.add(Problem.error(null, "more than 200 nodes"));
        if (g.wires.size() > Graph.MAX_WIRES) out.add(Problem.error(null, "more than 400 wires"));

        Set<String> ids = new HashSet<>();
        boolean anyTrigger = false;
        for (GraphNode n : g.nodes) {
            // A blank id isn't added to the set, so several blank ids yield one error each rather
            // than a duplicate report.
            if (n.id.isBlank()) out.add(Problem.error(null, "a " + n.type + " node has no id"));
            else if (!ids.add(n.id)) out.add(Problem.error(n.id, "two nodes share the id " + n.id));

            NodeType type = n.nodeType();
            // An unknown type can't have its props checked; the wire and reach passes also skip
            // such nodes rather than report them again.
            if (type == null) {
                out.add(Problem.error(n.id, "unknown node type '" + n.type + "'"));
                continue;
            }
            if (type.category == NodeCategory.TRIGGER) anyTrigger = true;
            checkProps(n, type, registries, caps, out);
        }
        // a graph with no nodes is an empty canvas, not a wiring mistake
        if (!anyTrigger && !g.nodes.isEmpty())
            out.add(Problem.warning(null, "no trigger, so nothing starts this graph"));

        Set<String> seen = new HashSet<>();
        for (Wire w : g.wires) {
            // A dangling wire is blamed on its source node when that exists, otherwise on the
            // graph as a whole.
            GraphNode from = g.node(w.from());
            GraphNode to = g.node(w.to());
            if (from == null || to == null) {
                out.add(Problem.error(from != null ? from.id : null, "a wire leads to a node that doesn't exist ("
                        + w.from() + " -> " + w.to() + ")"));
                continue;
            }
            NodeType ft = from.nodeType(), tt = to.nodeType();
            if (ft == null || tt == null) continue; // reported above
            // Outputs depend on the node's config, so a wire may go invalid when a setting changes
            // the available ports.
            if (!ft.outputs(from).contains(w.output()))
                out.add(Problem.error(from.id, "has no output '" + w.output() + "'"));
            if (!tt.hasInput())
                out.add(Problem.error(to.id, "triggers can't have wires going into them"));
            if (w.from().equals(w.to()))
                out.add(Problem.error(from.id, "wired to itself"));
            // The key joins from, port and to with '|', so the same pair wired from two different
            // ports is not a duplicate.
            if (!seen.add(w.from() + "|" + w.output() + "|" + w.to()))
                out.add(Problem.warning(from.id, "the same wire is there twice"));
        }

        // Cycle and reach checks run even when earlier errors were found, using only wires whose
        // ends exist.
        checkCycles(g, out);
        checkReach(g, out);
        return out;
    }

    // ── props ───────────────────────────────────────────────────────────────

    private static void checkProps(GraphNode n, NodeType type,
                                   @Nullable HolderLookup.Provider registries, Caps caps,
                                   List<Problem> out) {
        // a key the node doesn't define is never read, but worth telling whoever built it
        for (String key : n.props.keySet()) {
            // Keys are only warned about, never removed, so saving the graph keeps them.
            if (type.prop(key) == null)
                out.add(Problem.warning(n.id, "unknown setting '" + key + "' is ignored"));
        }
        for (Prop p : type.props) {
            // Values are trimmed first, so a whitespace-only value counts as empty and fails a
            // required prop.
            String v = n.prop(p.key()).trim();
            if (v.isEmpty()) {
                if (p.required()) out.add(Problem.error(n.id, p.key() + " is required"));
                continue;
            }
            switch (p.kind()) {
                case INT, NUMBER -> {
                    Double d = number(v);
                    if (d == null) out.add(Problem.error(n.id, p.key() + " must be a number"));
                    else if (d < p.min() || d > p.max())
                        out.add(Problem.error(n.id, p.key() + " must be between "
                                + Prop.trim(p.min()) + " and " + Prop.trim(p.max())));
                }
                case AMOUNT -> {
                    // The literal 'amount', in any case, stands for the run's amount and is
                    // resolved at run time, so it has no range to check.
                    if (v.equalsIgnoreCase("amount")) break;
                    Double d = number(v);
                    if (d == null) out.add(Problem.error(n.id, p.key() + " must be a number or 'amount'"));
                    else {
                        // A negative cap means the server sets none; then the prop's own max
                        // applies, and only when that max is above 0.
                        long cap = caps.forNode(n.type);
                        if (cap >= 0 && d > cap)
                            // clamped at run time, so only a warning
                            out.add(Problem.warning(n.id, p.key() + " " + Prop.trim(d)
                                    + " is over the server cap and will be clamped to " + cap));
                        else if (p.max() > 0 && d > p.max())
                            out.add(Problem.warning(n.id, p.key() + " " + Prop.trim(d)
                                    + " will be clamped to " + Prop.trim(p.max())));
                    }
                }
                case BOOL -> {
                    if (!v.equals("true") && !v.equals("false"))
                        out.add(Problem.error(n.id, p.key() + " must be true or false"));
                }
                case CHOICE -> {
                    if (!p.options().contains(v))
                        out.add(Problem.error(n.id, p.key() + " can't be '" + v + "'"));
                }
                case ENTITY -> {
                    // Entity and effect ids go through Targets.normalize; sound ids are parsed
                    // exactly as written.
                    ResourceLocation id = ResourceLocation.tryParse(Targets.normalize(v));
                    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id))
                        out.add(Problem.error(n.id, "unknown entity '" + v + "'"));
                    else if (id.equals(ResourceLocation.withDefaultNamespace("player")))
                        out.add(Problem.error(n.id, "players can't be spawned"));
                }
                case ITEM -> {
                    if (registries != null) { // item checks need registries
                        String why = ItemSpecs.problem(v, registries);
                        if (why != null) out.add(Problem.error(n.id, "bad item '" + v + "': " + why));
                    }
                }
                case EFFECT -> {
                    ResourceLocation id = ResourceLocation.tryParse(Targets.normalize(v));
                    if (id == null || !BuiltInRegistries.MOB_EFFECT.containsKey(id))
                        out.add(Problem.error(n.id, "unknown effect '" + v + "'"));
                }
                case SOUND -> {
                    ResourceLocation id = ResourceLocation.tryParse(v);
                    if (id == null || !BuiltInRegistries.SOUND_EVENT.containsKey(id))
                        out.add(Problem.error(n.id, "unknown sound '" + v + "'"));
                }
                default -> { /* other kinds aren't checked */ }
            }
        }

        // node-specific rules
        if (n.type.equals("weighted_random")) {
            // A sum of 0 or less means no branch could ever be picked.
            var w = FlowNodes.weights(n);
            if (w.stream().mapToDouble(Double::doubleValue).sum() <= 0)
                out.add(Problem.error(n.id, "at least one weight must be above 0"));
            // Counts raw comma pieces, so empty entries like "1,,2" count toward the 8.
            if (n.prop("weights").split(",").length > FlowNodes.MAX_BRANCHES)
                out.add(Problem.warning(n.id, "only the first 8 weights are used"));
        }
        // The missing-prop default of 0 makes a node with neither set pass.
        if (n.type.equals("random_amount") && n.intProp("max", 0) < n.intProp("min", 0))
            out.add(Problem.warning(n.id, "max is below min"));
        if (n.type.equals("clamp") && n.numberProp("max", 0.0) < n.numberProp("min", 0.0))
            out.add(Problem.warning(n.id, "max is below min"));
        if (n.type.equals("spawn_entity") && n.intProp("max_distance", 0) < n.intProp("min_distance", 0))
            out.add(Problem.warning(n.id, "max distance is below min distance"));
        // chat text must never end up inside a command
        if (n.type.equals("run_command") && n.prop("command").contains("{message}"))
            out.add(Problem.error(n.id, "chat text can't be put into commands; only "
                    + "{player}, {streamer}, {user} and {amount} are filled in"));
        if (n.type.equals("wait_for")) {
            String event = n.prop("event");
            // "any" matches everything, so only a specific target is checked
            String target = FlowNodes.waitTarget(event, n.prop("target"));
            if (!target.equals("any") && !waitTargetExists(event, target))
                out.add(Problem.error(n.id, "'" + n.prop("target")
                        + "' isn't something you can " + event));
        }
    }

    /**
     * Whether a wait target exists for an event, so a wait that could never finish is
     * reported. Events whose targets can't be checked always pass.
     */
    private static boolean waitTargetExists(String event, String target) {
        return switch (event) {
            // Breed and tame share the mob target list with kill, since their targets are mob
            // types too.
            case "kill", "breed", "tame" -> Targets.exists(QuestType.KILL_MOB, target, null);
            case "mine" -> Targets.exists(QuestType.MINE, target, null);
            case "craft", "smelt", "fish", "deliver" ->
                Targets.exists(QuestType.GATHER, target, null);
            case "trade" -> Targets.exists(QuestType.TRADE, target, null);
            // a quest type id or a quest tier id
            case "quest" -> QuestType.byId(target) != null
                    || Arrays.stream(QuestTier.values()).anyMatch(t -> t.id.equals(target));
            // Unknown or uncheckable events pass, so validation never blocks an event added later.
            default -> true;
        };
    }

    @Nullable
    private static Double number(String v) {
        try {
            double d = Double.parseDouble(v);
            // NaN and infinities parse successfully but would slip past the min/max comparisons,
            // so they count as not a number.
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── shape ───────────────────────────────────────────────────────────────

    private static List<GraphNode> next(Graph g, GraphNode n) {
        // Wires to missing nodes are dropped here; validate reports them separately.
        List<GraphNode> out = new ArrayList<>();
        NodeType t = n.nodeType();
        if (t == null) return out;
        // Only ports the node currently has are followed, so wires from a removed port are ignored
        // by the shape checks.
        for (String port : t.outputs(n)) {
            for (Wire w : g.wiresFrom(n.id, port)) {
                GraphNode to = g.node(w.to());
                if (to != null) out.add(to);
            }
        }
        return out;
    }

    /** Depth-first cycle detection; reports each node that closes a loop once. */
    private static void checkCycles(Graph g, List<Problem> out) {
        // absent = unvisited, 1 = on the current path, 2 = finished
        Map<String, Integer> state = new HashMap<>();
        Set<String> reported = new LinkedHashSet<>();
        for (GraphNode start : g.nodes) {
            // Every node is a possible start, so loops nothing reaches are still found.
            if (state.containsKey(start.id)) continue;
            // iterative DFS; the graphs are small but nothing obliges us to recurse
            Deque<Object[]> stack = new ArrayDeque<>();
            // Each frame holds node, its successors and the next child index, so the walk resumes
            // where it left off after a child finishes.
            stack.push(new Object[]{start, next(g, start), 0});
            state.put(start.id, 1);
            while (!stack.isEmpty()) {
                Object[] top = stack.peek();
                GraphNode node = (GraphNode) top[0];
                @SuppressWarnings("unchecked")
                List<GraphNode> kids = (List<GraphNode>) top[1];
                int i = (int) top[2];
                if (i >= kids.size()) {
                    state.put(node.id, 2);
                    stack.pop();
                    continue;
                }
                // Advanced before the child is pushed, so returning to this frame moves on to the
                // next child.
                top[2] = i + 1;
                GraphNode kid = kids.get(i);
                Integer s = state.get(kid.id);
                if (s == null) {
                    state.put(kid.id, 1);
                    stack.push(new Object[]{kid, next(g, kid), 0});
                } else if (s == 1 && reported.add(kid.id)) {
                    out.add(Problem.error(kid.id, "is part of a loop; runs would never end"));
                }
            }
        }
    }

    /**
     * Walks the outputs of every trigger and flags two classes of mistake:
     *
     * <ul>
     * <li>dead code (a node nothing reaches)</li>
     * <li>nodes placed before the thing they rely on exists, e.g. Wait For Kills with
     *     nothing spawned yet.</li>
     * </ul>
     */
    private static void checkReach(Graph g, List<Problem> out) {
        Set<String> reached = new HashSet<>();
        for (GraphNode t : g.nodes) {
            NodeType tt = t.nodeType();
            if (tt == null || tt.category != NodeCategory.TRIGGER) continue;
            reached.add(t.id);
            if (next(g, t).isEmpty())
                out.add(Problem.warning(t.id, "nothing is wired to this trigger"));

            // scoped triggers get players for free; everything else inherits whatever
            // Targets / Spawn Entity put into the context along the way
            boolean global = tt.scope == NodeType.Scope.GLOBAL;
            // Non-global triggers bring their player as a target, and goal_reached is the one
            // global trigger that also does.
            boolean hasTargets = !global || t.type.equals("goal_reached");
            // breadth-first walk over (node, has targets, has spawned) states
            Set<String> visited = new HashSet<>();
            Deque<Object[]> queue = new ArrayDeque<>();
            // States are keyed on (node, targets, spawned), so a node reached by two paths with
            // different context is checked for each; at most four states per node keeps the walk
            // finite even with loops.
            queue.add(new Object[]{t, hasTargets, false});
            Set<String> reportedPlayer = new HashSet<>();
            Set<String> reportedTargets = new HashSet<>();
            Set<String> reportedSpawns = new HashSet<>();
            while (!queue.isEmpty()) {
                Object[] item = queue.poll();
                GraphNode n = (GraphNode) item[0];
                boolean targets = (boolean) item[1];
                boolean spawned = (boolean) item[2];
                String stateKey = n.id + "|" + targets + "|" + spawned;
                // A node is marked reached before its type is checked, so unknown types aren't
                // also reported as unreachable.
                if (!visited.add(stateKey)) continue;
                reached.add(n.id);
                NodeType nt = n.nodeType();
                if (nt == null) continue;

                // Report sets keep one message per node per trigger even when several paths reach
                // it.
                if (global && nt.needsPlayer && reportedPlayer.add(n.id))
                    out.add(Problem.error(n.id, "needs a player, but the " + t.type
                            + " trigger (" + t.id + ") isn't about anyone"));
                // broadcast messages and commands run as the server need no targets
                boolean noTargetsNeeded =
                        (n.type.equals("message") && n.prop("where").equals("broadcast"))
                                || (n.type.equals("run_command") && n.prop("as").equals("server"));
                if (nt.usesTargets && !targets && !noTargetsNeeded && reportedTargets.add(n.id))
                    out.add(Problem.warning(n.id, "the " + t.type
                            + " trigger has no players; add a Targets node before this"));
                if ((n.type.equals("wait_for_kills") || n.type.equals("despawn"))
                        && !spawned && reportedSpawns.add(n.id))
                    out.add(Problem.warning(n.id, "no Spawn Entity comes before this, so it has nothing to work with"));

                // Context only grows along a path: once targets or a spawn are present, every
                // later node sees them.
                boolean targetsAfter = targets || nt.setsTargets;
                boolean spawnedAfter = spawned || n.type.equals("spawn_entity");
                for (GraphNode k : next(g, n)) {
                    queue.add(new Object[]{k, targetsAfter, spawnedAfter});
                }
            }
        }
        for (GraphNode n : g.nodes) {
            NodeType nt = n.nodeType();
            // Unknown types are skipped, having already been reported as unknown.
            if (nt != null && !reached.contains(n.id))
                out.add(Problem.warning(n.id, "no trigger leads here, so it never runs"));
        }
    }
}
