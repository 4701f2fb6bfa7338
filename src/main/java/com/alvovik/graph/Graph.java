/*
 * Holds one quest graph as public node and wire lists, plus two lookup maps built lazily from
 * those lists by index() and dropped by changed(). node(), wiresFrom() and newNodeId() rebuild the
 * maps on demand, so edits made directly to the lists stay invisible to them until changed() runs.
 * Node props are held as strings in memory; fromJson() flattens JSON values to text, and toJson()
 * turns them back into numbers or booleans using the prop kinds of each node's NodeType.
 */
package com.alvovik.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.alvovik.util.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A quest logic graph: nodes, wires, and the problems found on the last check.
 *
 * <p>Caches its indexes, so call {@link #changed()} after editing nodes or wires.
 */
public final class Graph {
    public static final int MAX_NODES = 200;
    public static final int MAX_WIRES = 400;

    public String id;
    public String name = "";
    public boolean enabled = true;
    public final List<GraphNode> nodes = new ArrayList<>();
    public final List<Wire> wires = new ArrayList<>();
    public List<Problem> problems = List.of();

    /**
     * Both maps are null when stale and are always set together, so index() checks only byId.
     */
    private Map<String, GraphNode> byId;
    private Map<String, List<Wire>> outgoing;

    public Graph(String id) {
        this.id = id;
    }

    @Nullable
    public GraphNode node(String nodeId) {
        index();
        return byId.get(nodeId);
    }

    /** Wires leaving one output of one node. */
    public List<Wire> wiresFrom(String nodeId, String output) {
        index();
        // The NUL separator keeps node "a" with output "bc" apart from node "ab" with output "c".
        return outgoing.getOrDefault(nodeId + "\0" + output, List.of());
    }

    /** Nodes of the given type, where the engine starts a walk when {@code eventType} happens. */
    public List<GraphNode> triggers(String eventType) {
        List<GraphNode> out = new ArrayList<>();
        // This scans the list directly and ignores the index, so it reflects edits even before
        // changed() is called.
        for (GraphNode n : nodes) if (n.type.equals(eventType)) out.add(n);
        return out;
    }

    /** Whether the last check found any error. */
    public boolean hasErrors() {
        for (Problem p : problems) if (p.error()) return true;
        return false;
    }

    /** Whether the engine may run this graph at all. */
    public boolean runnable() {
        return enabled && !hasErrors();
    }

    /** Call after any structural edit. */
    public void changed() {
        byId = null;
        outgoing = null;
    }

    private void index() {
        if (byId != null) return;
        Map<String, GraphNode> ids = new HashMap<>();
        // With duplicate node ids, the first in list order wins, and the others cannot be reached
        // through node().
        for (GraphNode n : nodes) ids.putIfAbsent(n.id, n);
        Map<String, List<Wire>> out = new HashMap<>();
        // Each key's wires stay in the order they appear in the wires list.
        for (Wire w : wires) out.computeIfAbsent(w.from() + "\0" + w.output(), k -> new ArrayList<>()).add(w);
        byId = ids;
        outgoing = out;
    }

    /** A node id unused in this graph. */
    public String newNodeId() {
        index();
        // Starting at size + 1 usually hits a free id at once: with three nodes it tries n4. If
        // that id is already taken, for example after deletions, it counts upward until it finds
        // one that is free.
        int i = nodes.size() + 1;
        while (byId.containsKey("n" + i)) i++;
        return "n" + i;
    }

    // ---------------------------------------------------------------- io ---

    /** Copy under a new id. */
    public Graph copy(String newId) {
        Graph g = new Graph(newId);
        g.name = name;
        g.enabled = enabled;
        for (GraphNode n : nodes) g.nodes.add(n.copy());
        // Nodes are copied one by one, but the same wire objects are added to the new list, and
        // the copy's indexes build on first lookup.
        g.wires.addAll(wires);
        g.problems = problems;
        return g;
    }

    public static Graph fromJson(String fallbackId, JsonObject o) {
        Graph g = new Graph(Json.str(o, "id", fallbackId));
        g.name = Json.str(o, "name", g.id);
        g.enabled = Json.b(o, "enabled", true);
        for (JsonObject n : Json.objects(Json.arr(o, "nodes"))) {
            GraphNode node = new GraphNode(
                    Json.str(n, "id", ""), Json.str(n, "type", ""), Json.i(n, "x", 0), Json.i(n, "y", 0));
            JsonObject props = Json.obj(n, "props");
            for (Map.Entry<String, JsonElement> e : props.entrySet()) {
                // Only JSON primitives are kept, as their string form, so 5 becomes "5" and true
                // becomes "true". Objects, arrays and JSON null are dropped.
                if (e.getValue().isJsonPrimitive()) node.props.put(e.getKey(), e.getValue().getAsString());
            }
            g.nodes.add(node);
        }
        for (JsonObject w : Json.objects(Json.arr(o, "wires")))
            g.wires.add(new Wire(Json.str(w, "from", ""), Json.str(w, "output", "out"), Json.str(w, "to", "")));
        return g;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("enabled", enabled);
        JsonArray nodeList = new JsonArray();
        for (GraphNode n : nodes) {
            JsonObject j = new JsonObject();
            j.addProperty("id", n.id);
            j.addProperty("type", n.type);
            j.addProperty("x", n.x);
            j.addProperty("y", n.y);
            JsonObject props = new JsonObject();
            NodeType type = n.nodeType();
            for (var e : new LinkedHashMap<>(n.props).entrySet()) {
                // An unknown node type or prop name leaves p null, so the value is written as a
                // plain string.
                Prop p = type == null ? null : type.prop(e.getKey());
                props.add(e.getKey(), typed(p, e.getValue()));
            }
            j.add("props", props);
            nodeList.add(j);
        }
        o.add("nodes", nodeList);
        JsonArray wireList = new JsonArray();
        for (Wire w : wires) {
            JsonObject j = new JsonObject();
            j.addProperty("from", w.from());
            j.addProperty("output", w.output());
            j.addProperty("to", w.to());
            wireList.add(j);
        }
        o.add("wires", wireList);
        return o;
    }

    /** Numeric props are stored as JSON numbers, boolean props as JSON booleans. */
    private static JsonPrimitive typed(@Nullable Prop p, String value) {
        if (p != null) switch (p.kind()) {
            case INT, NUMBER, AMOUNT -> {
                try {
                    double d = Double.parseDouble(value.trim());
                    // Whole values below 1e15 are written as longs, so "3.0" becomes 3 and "2.5"
                    // stays 2.5. Text that fails to parse, such as "abc", drops to the string
                    // return below.
                    return d == Math.floor(d) && Math.abs(d) < 1e15
                            ? new JsonPrimitive((long) d)
                            : new JsonPrimitive(d);
                } catch (NumberFormatException ignored) {
                    // not a number: keep it verbatim
                }
            }
            case BOOL -> {
                // Only the exact lowercase words become booleans, so "TRUE" is kept as a string.
                if (value.equals("true") || value.equals("false"))
                    return new JsonPrimitive(Boolean.parseBoolean(value));
            }
            default -> {}
        }
        return new JsonPrimitive(value);
    }
}
