package com.alvovik.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The definition of one kind of node: what it's called, what it needs, what it can wire to,
 * and the code that makes it do something.
 */
public final class NodeType {
    public final String id;
    public final NodeCategory category;
    public final List<Prop> props;
    /** Output ports this node can have, given its config. */
    private final Function<GraphNode, List<String>> outputs;
    /** What running it does. */
    public final Exec exec;
    /** For triggers: who a run started here is about. */
    public final @Nullable Scope scope;
    /** For triggers: can reject an event before anything runs. */
    public final @Nullable Filter filter;
    /** Values a trigger fills in. */
    public final List<String> fields;
    /** Whether the node needs a player to act on. */
    public final boolean needsPlayer;
    /** Whether the node acts on context targets; the validator warns when a trigger has none. */
    public final boolean usesTargets;
    /** Whether the node puts targets into the context for what follows it. */
    public final boolean setsTargets;

    /** Runs the node. */
    public interface Exec {
        Outcome run(GraphNode node, RunContext ctx);
    }

    public interface Filter {
        /** Whether this trigger should fire, given the event's values. */
        boolean matches(GraphNode node, Map<String, String> fields);
    }

    public enum Scope {
        PLAYER,
        TWITCH,
        GLOBAL
    }

    private NodeType(Builder b) {
        this.id = b.id;
        this.category = b.category;
        // Copied so changing the builder after build() doesn't change the type.
        this.props = List.copyOf(b.props);
        this.outputs = b.outputs;
        this.exec = b.exec;
        this.scope = b.scope;
        this.filter = b.filter;
        this.fields = List.copyOf(b.fields);
        this.needsPlayer = b.needsPlayer;
        this.usesTargets = b.usesTargets;
        this.setsTargets = b.setsTargets;
    }

    /**
     * Triggers are the only nodes without an input port; the validator rejects wires into them.
     */
    public boolean hasInput() {
        return category != NodeCategory.TRIGGER;
    }

    public List<String> outputs(GraphNode node) {
        return outputs.apply(node);
    }

    /** The declared prop for a config key, or null when the node has no such prop. */
    public @Nullable Prop prop(String key) {
        for (Prop p : props) if (p.key().equals(key)) return p;
        return null;
    }

    /** Translation key for the node's name as shown in the UI. */
    public String langKey() {
        return "alvovik.node." + id;
    }

    public static Builder builder(String id, NodeCategory category, Exec exec) {
        return new Builder(id, category, exec);
    }

    public static final class Builder {
        private final String id;
        private final NodeCategory category;
        private final Exec exec;
        private final List<Prop> props = new ArrayList<>();
        private Function<GraphNode, List<String>> outputs;
        private @Nullable Scope scope;
        private @Nullable Filter filter;
        private final List<String> fields = new ArrayList<>();
        private boolean needsPlayer;
        private boolean usesTargets;
        private boolean setsTargets;

        private Builder(String id, NodeCategory category, Exec exec) {
            this.id = id;
            this.category = category;
            this.exec = exec;
            // The switch covers every category, so a new category won't compile until it gets
            // default ports.
            List<String> defaults = switch (category) {
                case TRIGGER, MODIFIER, FLOW -> List.of("out");
                case CONDITION -> List.of("pass", "fail");
                case ACTION -> List.of("done", "failed");
            };
            // Defaults apply unless outputs() is called; the fixed list is shared by every node of
            // the type.
            this.outputs = n -> defaults;
        }

        public Builder props(Prop... p) {
            this.props.addAll(List.of(p));
            return this;
        }

        public Builder outputs(List<String> fixed) {
            this.outputs = n -> fixed;
            return this;
        }

        /**
         * Lets ports depend on a node's settings; the validator and graph walk then read them per
         * node.
         */
        public Builder outputs(Function<GraphNode, List<String>> dynamic) {
            this.outputs = dynamic;
            return this;
        }

        public Builder scope(Scope s) {
            this.scope = s;
            return this;
        }

        public Builder filter(Filter f) {
            this.filter = f;
            return this;
        }

        public Builder fields(String... f) {
            fields.addAll(List.of(f));
            return this;
        }

        public Builder needsPlayer() {
            this.needsPlayer = true;
            return this;
        }

        public Builder usesTargets() {
            this.usesTargets = true;
            return this;
        }

        public Builder setsTargets() {
            this.setsTargets = true;
            return this;
        }

        public NodeType build() {
            return new NodeType(this);
        }
    }
}
