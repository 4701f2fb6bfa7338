package com.alvovik.graph;

import javax.annotation.Nullable;

/** A validation error or warning, optionally tied to a node. */
public record Problem(@Nullable String node, boolean error, String message) {

    /**
     * A null node means the problem concerns the whole graph rather than one node.
     */
    public static Problem error(@Nullable final String node, final String message) {
        return new Problem(node, true, message);
    }

    public static Problem warning(@Nullable final String node, final String message) {
        return new Problem(node, false, message);
    }
}
