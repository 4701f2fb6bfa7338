package com.alvovik.graph;

import javax.annotation.Nullable;

/** What a handler wants the engine to do next: follow a port, wait, or stop. */
public record Outcome(@Nullable String port, @Nullable String error, @Nullable int[] delays) {

    public static final String OUT = "out";
    public static final String PASS = "pass";
    public static final String FAIL = "fail";
    public static final String DONE = "done";
    public static final String FAILED = "failed";
    /** Wildcard port. */
    public static final String ALL = "*";

    /**
     * Port names are not checked here; an unknown port simply leads nowhere the engine can follow.
     */
    public static Outcome go(final String port) {
        return new Outcome(port, null, null);
    }

    public static Outcome out() {
        return go(OUT);
    }

    public static Outcome pass(final boolean yes) {
        return go(yes ? PASS : FAIL);
    }

    public static Outcome done() {
        return go(DONE);
    }

    /**
     * The error travels alongside the FAILED port, so a graph can wire a path for failures.
     */
    public static Outcome failed(final String error) {
        return new Outcome(FAILED, error, null);
    }

    /** No port: the path goes no further. */
    public static Outcome stop() {
        return new Outcome(null, null, null);
    }

    /** Continue out of {@code port} after the given delays in seconds. */
    public static Outcome later(final String port, final int... seconds) {
        // With no seconds given, delays is an empty array rather than null.
        return new Outcome(port, null, seconds);
    }

    /**
     * Uses the wildcard port, so every outgoing wire is followed.
     */
    public static Outcome all() {
        return go(ALL);
    }
}
