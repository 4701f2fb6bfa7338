/*
 * Records runs for inspection. start creates an Entry with a process-wide increasing id and,
 * unless quiet, hands it to keep, which pushes it onto the overall deque and onto its player's
 * bucket. Code in this package then adds visits, notes, an error and a waiting count to the Entry.
 * Buffer methods share one lock through synchronized, and readers get copied lists. Entries
 * convert to and from NBT through save and load.
 */
package com.alvovik.graph;

import com.alvovik.util.Tags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A record of recent runs. Two buffers: the last 100 runs overall, and the last 50 for each of up
 * to 256 players.
 */
public final class RunLog {

    /**
     * SIZE caps the overall deque and PER_PLAYER caps each player's bucket; keep trims from the
     * old end once a push exceeds either.
     */
    public static final int SIZE = 100;
    public static final int PER_PLAYER = 50;
    /** The number of players tracked before the oldest is dropped. */
    private static final int MAX_PLAYERS = 256;
    /** Node visits recorded per run. */
    private static final int MAX_PATH = 64;
    private static final int MAX_NOTES = 16;
    /**
     * Static, so ids keep increasing across every RunLog instance for the life of the process;
     * loaded entries carry their saved id instead.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /** How a run came to exist. */
    public static final String EVENT = "event";
    public static final String TEST = "test";
    public static final String RETRIGGER = "retrigger";

    /**
     * Both collections hold the same Entry objects, and an entry trimmed from one may still be
     * reachable through the other, which is why find scans both.
     */
    private final Deque<Entry> entries = new ArrayDeque<>();
    /**
     * Used as a least-recently-active list: keep re-inserts on every run, so the first key is the
     * player whose latest kept run is oldest.
     */
    private final Map<UUID, Deque<Entry>> byPlayer = new LinkedHashMap<>();

    /**
     * @param quiet if true, the entry is not added to the buffers
     */
    public synchronized Entry start(final String graph, final String trigger, final String triggerNode,
                                    @Nullable final UUID playerId, final String player, final double amount,
                                    final Map<String, String> fields, @Nullable final List<UUID> targets,
                                    final boolean dryRun, final String source, final boolean quiet) {
        // The id is taken before the quiet check, so quiet runs still consume ids and the buffered
        // ids can show gaps.
        final Entry e = new Entry(NEXT_ID.getAndIncrement(), System.currentTimeMillis(), graph, trigger,
            triggerNode, playerId, player, amount, fields, targets, dryRun, source);
        if (!quiet) keep(e);
        return e;
    }

    /** Adds a run to the buffers, newest first. Idempotent. */
    public synchronized void keep(final Entry e) {
        // The kept flag turns a repeated keep on the same entry, such as a quiet run kept later,
        // into a no-op rather than a duplicate.
        if (e.kept) return;
        e.kept = true;
        this.entries.addFirst(e);
        while (this.entries.size() > SIZE) this.entries.removeLast();
        // Runs without a player go only to the overall deque.
        if (e.playerId == null) return;
        // Re-insert so the most recently active player moves to the end; the oldest is dropped first.
        final Deque<Entry> mine = this.byPlayer.remove(e.playerId);
        final Deque<Entry> bucket = mine != null ? mine : new ArrayDeque<>();
        this.byPlayer.put(e.playerId, bucket);
        bucket.addFirst(e);
        while (bucket.size() > PER_PLAYER) bucket.removeLast();
        // The current player was just moved to the end, so eviction removes front keys first: with
        // 257 players, one pass drops the first key and never the current player.
        final Iterator<UUID> oldest = this.byPlayer.keySet().iterator();
        while (this.byPlayer.size() > MAX_PLAYERS && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
    }

    public synchronized void clear() {
        this.entries.clear();
        this.byPlayer.clear();
    }

    /** A snapshot, newest first. */
    public synchronized List<Entry> entries() {
        // Copies the deque so callers can iterate while runs keep arriving; the Entry objects
        // themselves are shared.
        return new ArrayList<>(this.entries);
    }

    /** A player's runs, newest first. */
    public synchronized List<Entry> forPlayer(final UUID player) {
        final Deque<Entry> mine = this.byPlayer.get(player);
        return mine == null ? List.of() : new ArrayList<>(mine);
    }

    public synchronized int countFor(final UUID player) {
        final Deque<Entry> mine = this.byPlayer.get(player);
        return mine == null ? 0 : mine.size();
    }

    /** Any run still held in either buffer. */
    @Nullable
    public synchronized Entry find(final long id) {
        // A linear scan of up to 100 entries, then every bucket, at most 256 buckets of 50 each;
        // the first match wins.
        for (final Entry e : this.entries) {
            if (e.id == id) return e;
        }
        for (final Deque<Entry> bucket : this.byPlayer.values()) {
            for (final Entry e : bucket) {
                if (e.id == id) return e;
            }
        }
        return null;
    }

    /** One run: its trigger, the nodes it visited, notes and any error. */
    public static final class Entry {
        public final long id;
        public final long time;
        public final String graph;
        public final String trigger;
        public final String triggerNode;
        @Nullable
        public final UUID playerId;
        public final String player;
        public final double amount;
        public final Map<String, String> fields;
        @Nullable
        public final List<UUID> targets;
        public final boolean dryRun;
        /** {@link RunLog#EVENT}, {@link RunLog#TEST} or {@link RunLog#RETRIGGER}. */
        public final String source;
        public final List<String> path = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();
        @Nullable
        public String error;

        /** How many branches are still waiting. */
        public int waiting;

        private boolean kept;

        Entry(final long id, final long time, final String graph, final String trigger, final String triggerNode,
              @Nullable final UUID playerId, final String player, final double amount,
              final Map<String, String> fields, @Nullable final List<UUID> targets,
              final boolean dryRun, final String source) {
            this.id = id;
            this.time = time;
            this.graph = graph;
            this.trigger = trigger;
            this.triggerNode = triggerNode;
            this.playerId = playerId;
            this.player = player;
            this.amount = amount;
            this.fields = new LinkedHashMap<>(fields);
            // Null stays null; otherwise an unmodifiable copy, so later changes to the caller's
            // list do not reach the log.
            this.targets = targets == null ? null : List.copyOf(targets);
            this.dryRun = dryRun;
            this.source = source;
        }

        void visit(final String nodeId) {
            // Visits past the 64th are dropped, so a looping graph cannot grow the path without
            // limit.
            if (this.path.size() < MAX_PATH) this.path.add(nodeId);
        }

        void note(final String text) {
            if (this.notes.size() < MAX_NOTES) this.notes.add(text);
        }

        void fail(final String message) {
            // Only the first failure becomes the error, but each failure is still added as a note
            // while fewer than 16 notes exist.
            if (this.error == null) this.error = message;
            note("✖ " + message);
        }

        public CompoundTag save() {
            final CompoundTag t = new CompoundTag();
            t.putLong("id", this.id);
            t.putLong("time", this.time);
            t.putString("graph", this.graph);
            t.putString("trigger", this.trigger);
            t.putString("node", this.triggerNode);
            // Written only when present; load checks for the key and leaves playerId null when it
            // is missing.
            if (this.playerId != null) Tags.store(t, "playerId", UUIDUtil.CODEC, this.playerId);
            t.putString("player", this.player);
            t.putDouble("amount", this.amount);
            final CompoundTag f = new CompoundTag();
            this.fields.forEach(f::putString);
            t.put("fields", f);
            t.putBoolean("dry", this.dryRun);
            t.putString("source", this.source);
            final ListTag p = new ListTag();
            for (final String s : this.path) p.add(StringTag.valueOf(s));
            t.put("path", p);
            final ListTag n = new ListTag();
            for (final String s : this.notes) n.add(StringTag.valueOf(s));
            t.put("notes", n);
            if (this.error != null) t.putString("error", this.error);
            // Only written when something is still waiting.
            if (this.waiting > 0) t.putInt("waiting", this.waiting);
            return t;
        }

        public static Entry load(final CompoundTag t) {
            final Map<String, String> fields = new LinkedHashMap<>();
            final CompoundTag f = Tags.compound(t, "fields");
            for (final String key : f.getAllKeys()) fields.put(key, Tags.str(f, key, ""));
            // Targets are not saved, so a loaded entry has null targets. kept starts false,
            // leaving the entry outside the buffers until keep is called on it.
            final Entry e = new Entry(Tags.lng(t, "id", 0L), Tags.lng(t, "time", 0L),
                Tags.str(t, "graph", ""), Tags.str(t, "trigger", ""), Tags.str(t, "node", ""),
                Tags.read(t, "playerId", UUIDUtil.CODEC).isPresent()
                    ? Tags.read(t, "playerId", UUIDUtil.CODEC).orElseThrow() : null,
                Tags.str(t, "player", ""), Tags.dbl(t, "amount", 0.0), fields, null,
                Tags.bool(t, "dry", false), t.contains("source") ? Tags.str(t, "source", "") : EVENT);
            for (final Tag s : Tags.list(t, "path")) {
                // Non-string tags become empty strings, so list positions stay aligned with what
                // was saved.
                e.path.add(s instanceof StringTag st ? st.getAsString() : "");
            }
            for (final Tag s : Tags.list(t, "notes")) {
                e.notes.add(s instanceof StringTag st ? st.getAsString() : "");
            }
            if (t.contains("error")) e.error = Tags.str(t, "error", "");
            // The 0 default covers save leaving the key out when nothing is waiting.
            e.waiting = Tags.integer(t, "waiting", 0);
            return e;
        }
    }
}
