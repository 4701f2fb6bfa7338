package com.alvovik.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds graph runs waiting for something to happen before they continue.
 *
 * <p>A wait counts progress only for the run's own player, or for its targets when it
 * has any.
 *
 * <p>Deadlines are wall-clock times; overdue waits finish on the next tick.
 */
public final class GraphWaits {

    /** Longest a wait may last; longer ones are cut to this. */
    public static final int MAX_SECONDS = 3600;

    /** How many waits may run at once across all players. */
    private static final int MAX_WAITING = 1024;

    /**
     * Checked together with MAX_WAITING; either limit alone rejects a new wait.
     */
    private static final int MAX_PER_PLAYER = 32;

    private static final class Waiting {
        final Graph graph;
        final GraphNode node;
        final RunContext ctx;
        final long deadline;
        final String donePort;
        final String timeoutPort;
        // kill bookkeeping (event == null)
        final Set<UUID> alive = new LinkedHashSet<>();
        /**
         * Fixed at the start, so kills are counted against the original spawn count even as
         * ctx.spawned shrinks.
         */
        final int spawned;
        final boolean anyKiller;
        final boolean needAll;
        int killed;
        // event bookkeeping
        final @Nullable String event;
        final String target;
        final int count;
        int progress;

        /** Who made the progress so far, for {by}. */
        String by = "";

        /**
         * Seconds are clamped to 1..MAX_SECONDS; e.g. 0 waits one second and 7200 waits 3600.
         */
        Waiting(Graph graph, GraphNode node, RunContext ctx, int seconds,
                String donePort, String timeoutPort, List<UUID> entities,
                boolean anyKiller, boolean needAll, @Nullable String event, String target, int count) {
            this.graph = graph;
            this.node = node;
            this.ctx = ctx;
            this.deadline = System.currentTimeMillis()
                    + Math.max(1, Math.min(MAX_SECONDS, seconds)) * 1000L;
            this.donePort = donePort;
            this.timeoutPort = timeoutPort;
            this.alive.addAll(entities);
            this.spawned = entities.size();
            this.anyKiller = anyKiller;
            this.needAll = needAll;
            this.event = event;
            this.target = target;
            // A count of 0 or less becomes 1, so an event wait can't finish without any progress.
            this.count = Math.max(1, count);
        }

        /** Whether this wait counts a player's progress: its own, or any it targets. */
        boolean countsFor(UUID player) {
            // With targets, the run's own player counts only if it is among them.
            return ctx.targets.isEmpty() ? player.equals(ctx.player) : ctx.targets.contains(player);
        }
    }

    private static final List<Waiting> WAITING = new ArrayList<>();

    private GraphWaits() {
    }

    /** Drops everything. */
    static void reset() {
        WAITING.clear();
    }

    /** Drops every wait started for a player. */
    static void forget(UUID player) {
        WAITING.removeIf(w -> player.equals(w.ctx.player));
    }

    /** A graph changed; its waits are dropped rather than resumed along old wires. */
    static void graphChanged(String graphId) {
        WAITING.removeIf(w -> w.graph.id.equals(graphId));
    }

    public static int size() {
        return WAITING.size();
    }

    /**
     * True when another wait may start, within the overall and per-player limits. When
     * there's no room the run's log records that the wait was dropped.
     */
    private static boolean room(RunContext ctx) {
        // A run without a player isn't limited per player, only by the overall cap.
        long mine = ctx.player == null ? 0
                : WAITING.stream().filter(w -> ctx.player.equals(w.ctx.player)).count();
        if (WAITING.size() >= MAX_WAITING || mine >= MAX_PER_PLAYER) {
            ctx.log.fail("too many waits running; this one was dropped");
            return false;
        }
        return true;
    }

    /** Starts a Wait For Kills on the entities the run has spawned. */
    public static boolean waitForKills(GraphNode node, RunContext ctx, int seconds,
                                       boolean anyKiller, boolean needAll,
                                       String donePort, String timeoutPort) {
        if (!room(ctx)) return false;
        // a wait outlives the tick that started it, so its log is kept too
        GraphEngine.log().keep(ctx.log);
        // The context is copied so the run that started the wait can go on changing its own
        // without touching the waiting one.
        WAITING.add(new Waiting(ctx.graph, node, ctx.copy(), seconds, donePort, timeoutPort,
                ctx.spawned, anyKiller, needAll, null, "", 1));
        ctx.waiting(1);
        return true;
    }

    /** Starts a Wait For Event. */
    public static boolean waitForEvent(GraphNode node, RunContext ctx, int seconds, String event,
                                       String target, int count, String donePort, String timeoutPort) {
        if (!room(ctx)) return false;
        GraphEngine.log().keep(ctx.log);
        WAITING.add(new Waiting(ctx.graph, node, ctx.copy(), seconds, donePort, timeoutPort,
                List.of(), false, false, event, target, count));
        ctx.waiting(1);
        return true;
    }

    /**
     * An entity died: count it against kill-waits, and finish the ones it completes or
     * leaves with nothing alive.
     */
    public static void entityDied(LivingEntity victim, @Nullable ServerPlayer killer) {
        if (WAITING.isEmpty()) return;
        UUID id = victim.getUUID();
        List<Waiting> done = new ArrayList<>();
        for (Waiting w : WAITING) {
            // remove both tests and consumes the entity, so one death is counted once per wait.
            if (w.event != null || !w.alive.remove(id)) continue;
            // any-killer counts everything that died; otherwise it has to be ours
            if (w.anyKiller || (killer != null && w.countsFor(killer.getUUID()))) {
                w.killed++;
                if (killer != null) w.by = killer.getGameProfile().getName();
            }
            // finished once enough were killed, or once nothing spawned is left alive
            boolean reached = w.needAll ? w.killed >= w.spawned : w.killed >= 1;
            if (reached || w.alive.isEmpty()) done.add(w);
        }
        // Finished after the loop, since finish removes from WAITING and resumes runs that may
        // start new waits.
        for (Waiting w : done) {
            boolean reached = w.needAll ? w.killed >= w.spawned : w.killed >= 1;
            finish(w, reached, reached
                    ? "killed " + w.killed + "/" + w.spawned
                    : "no kills left to wait for (" + w.killed + "/" + w.spawned + " killed)");
        }
    }

    /**
     * The player did something an event wait may be listening for.
     *
     * <p>{@code matches} tells whether a wait's target counts for what happened.
     */
    public static void event(ServerPlayer player, String event,
                             Predicate<String> matches, int amount) {
        // A zero or negative amount never advances progress.
        if (WAITING.isEmpty() || amount <= 0) return;
        List<Waiting> done = new ArrayList<>();
        for (Waiting w : WAITING) {
            if (!event.equals(w.event) || !w.countsFor(player.getUUID())
                    || !matches.test(w.target)) continue;
            // Capped at count, so {progress} never shows more than was asked for.
            w.progress = Math.min(w.count, w.progress + amount);
            w.by = player.getGameProfile().getName();
            if (w.progress >= w.count) done.add(w);
        }
        for (Waiting w : done) {
            finish(w, true, event + " " + w.progress + "/" + w.count + " by " + w.by);
        }
    }

    /** Expires overdue waits through their timeout port. */
    static void tick() {
        if (WAITING.isEmpty()) return;
        long now = System.currentTimeMillis();
        // listed first: finish() removes from the list being iterated
        List<Waiting> expired = new ArrayList<>();
        for (Waiting w : WAITING) if (w.deadline <= now) expired.add(w);
        for (Waiting w : expired) {
            String what = w.event == null
                    ? "killed " + w.killed + "/" + w.spawned
                    : w.event + " " + w.progress + "/" + w.count;
            finish(w, false, "time's up (" + what + ")");
        }
    }

    /** Resumes the run off a port and stops waiting. */
    private static void finish(Waiting w, boolean reached, String note) {
        // A wait can be finished only once; a second finish from another path is ignored.
        if (!WAITING.remove(w)) return; // already finished
        w.ctx.waiting(-1);
        RunContext ctx = w.ctx;
        if (w.event == null) {
            ctx.fields.put("killed", String.valueOf(w.killed));
            ctx.fields.put("spawned", String.valueOf(w.spawned));
            ctx.fields.put("killer", w.by);
            // drop the dead, so anything downstream sees only what's still there
            Set<UUID> gone = new HashSet<>(ctx.spawned);
            gone.removeAll(w.alive);
            ctx.spawned.removeAll(gone);
        } else {
            ctx.fields.put("progress", String.valueOf(w.progress));
            ctx.fields.put("by", w.by);
        }
        ctx.note(w.node.id + ": " + note);
        // Resumes the copied context, not the original run's.
        GraphEngine.resume(w.graph, w.node, reached ? w.donePort : w.timeoutPort, ctx);
    }
}
