/*
 * Builds a static map from node type id to NodeType, kept in insertion order, by letting each node
 * group register through add. It then serves lookups by id, by category, or as a read-only view of
 * all types.
 */
package com.alvovik.graph;

import com.alvovik.graph.nodes.ActionNodes;
import com.alvovik.graph.nodes.ConditionNodes;
import com.alvovik.graph.nodes.FlowNodes;
import com.alvovik.graph.nodes.ModifierNodes;
import com.alvovik.graph.nodes.TriggerNodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The registry of every node type, keyed by id and kept in registration order.
 */
public final class NodeTypes {

    private static final Map<String, NodeType> TYPES = new LinkedHashMap<>();

    static {
        // Group order here fixes the iteration order of all() and in(), so trigger types come
        // first and action types last.
        TriggerNodes.register(NodeTypes::add);
        ConditionNodes.register(NodeTypes::add);
        ModifierNodes.register(NodeTypes::add);
        FlowNodes.register(NodeTypes::add);
        ActionNodes.register(NodeTypes::add);
    }

    private NodeTypes() {
    }

    private static void add(final NodeType type) {
        // put returns any entry it replaced, so a second type with the same id throws while the
        // class initializes.
        if (TYPES.put(type.id, type) != null) {
            throw new IllegalStateException("Duplicate node type " + type.id);
        }
    }

    @Nullable
    public static NodeType get(final String id) {
        return TYPES.get(id);
    }

    public static Iterable<NodeType> all() {
        return Collections.unmodifiableCollection(TYPES.values());
    }

    public static List<NodeType> in(final NodeCategory category) {
        final List<NodeType> out = new ArrayList<>();
        for (final NodeType t : TYPES.values()) {
            if (t.category == category) out.add(t);
        }
        return out;
    }
}
