package com.alvovik.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Everything one run knows, passed to the node handlers.
 */
public final class RunContext {

    public final MinecraftServer server;
    public final Graph graph;
    public final String trigger;

    /** The player the run belongs to, if any. */
    @Nullable
    public final UUID player;

    /** Who the player-targeting nodes act on. Starts as just the run's player. */
    public List<UUID> targets;

    /** What this run has spawned so far. */
    public List<UUID> spawned = new ArrayList<>();

    public double amount;

    /** Everything the trigger supplied. */
    public final Map<String, String> fields;

    public final boolean dryRun;

    final RunLog.Entry log;
    /**
     * A one-slot array so every copy made by forks shares and updates the same step count.
     */
    final int[] steps;

    RunContext(final MinecraftServer server, final Graph graph, final String trigger,
               @Nullable final UUID player, final double amount, final Map<String, String> fields,
               final boolean dryRun, final RunLog.Entry log, final int[] steps) {
        this.server = server;
        this.graph = graph;
        this.trigger = trigger;
        this.player = player;
        // A player-less run starts with no targets, so target nodes act on nobody.
        this.targets = player == null ? new ArrayList<>() : new ArrayList<>(List.of(player));
        this.amount = amount;
        // Copied so handlers can add fields without altering the caller's map.
        this.fields = new HashMap<>(fields);
        this.dryRun = dryRun;
        this.log = log;
        this.steps = steps;
    }

    /**
     * A copy that shares the log and step counter but has its own targets, spawned list and
     * fields. Used when a path forks.
     */
    public RunContext copy() {
        final RunContext c = new RunContext(this.server, this.graph, this.trigger, this.player,
            this.amount, this.fields, this.dryRun, this.log, this.steps);
        // Forks get their own lists so one branch changing targets does not redirect the other.
        c.targets = new ArrayList<>(this.targets);
        c.spawned = new ArrayList<>(this.spawned);
        return c;
    }

    /** Adjusts the log's waiting count, never below zero. */
    void waiting(final int change) {
        // Clamped so a stray extra decrement cannot leave a negative waiting count.
        this.log.waiting = Math.max(0, this.log.waiting + change);
    }

    @Nullable
    public ServerPlayer onlinePlayer() {
        return this.player == null ? null : this.server.getPlayerList().getPlayer(this.player);
    }

    /** The online members of the current target list; offline targets are skipped. */
    public List<ServerPlayer> onlineTargets() {
        final List<ServerPlayer> out = new ArrayList<>();
        for (final UUID id : this.targets) {
            final ServerPlayer p = this.server.getPlayerList().getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    public String field(final String key) {
        // "amount" always comes from the numeric amount, even if fields holds a key of that name.
        if (key.equals("amount")) return Prop.trim(this.amount);
        return this.fields.getOrDefault(key, "");
    }

    public double number(final String key, final double fallback) {
        if (key.equals("amount")) return this.amount;
        try {
            // A missing key parses an empty string and throws, so it returns the fallback.
            return Double.parseDouble(this.fields.getOrDefault(key, "").trim());
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Fill {@code {name}} placeholders from the trigger's fields. {@code {player}} resolves to the
     * given target, or the run's player when there is none; {@code {streamer}} always names the
     * run's player. Unknown placeholders are left untouched.
     */
    public String fill(final String template, @Nullable final ServerPlayer target) {
        // Fast path: without a brace there is nothing to replace.
        if (template.indexOf('{') < 0) return template;
        final StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            final char c = template.charAt(i);
            // A brace with no closing brace later is copied literally, as is every plain
            // character.
            final int close = c == '{' ? template.indexOf('}', i) : -1;
            if (close < 0) {
                out.append(c);
                i++;
                continue;
            }
            // Keys are lower-cased, so {Player} and {PLAYER} match, but field keys must be stored
            // lower-case to match.
            final String key = template.substring(i + 1, close).toLowerCase(Locale.ROOT);
            final String value = switch (key) {
                case "player" -> target != null ? target.getGameProfile().getName() : this.playerName();
                case "streamer" -> this.playerName();
                // Rounds to two decimals: 12.345 prints as "12.35", 7.0 as "7".
                case "amount" -> Prop.trim(Math.round(this.amount * 100) / 100.0);
                default -> this.fields.get(key);
            };
            if (value == null) {
                // Unknown keys keep their braces, so "{foo}" stays in the output unchanged.
                out.append(template, i, close + 1);
            } else {
                out.append(value);
            }
            i = close + 1;
        }
        return out.toString();
    }

    /**
     * The command version of {@link #fill}: name placeholders are reduced to safe characters so
     * they cannot inject command syntax, and {@code {amount}} is rounded to an integer.
     */
    public String fillCommand(final String template, @Nullable final ServerPlayer target) {
        // Plain replace, not fill: only these four placeholders are substituted and others stay as
        // written.
        final String name = target != null ? target.getGameProfile().getName() : this.playerName();
        return template
            .replace("{player}", safe(name))
            .replace("{streamer}", safe(this.playerName()))
            .replace("{user}", safe(this.fields.getOrDefault("user", "")))
            .replace("{amount}", String.valueOf(Math.round(this.amount)));
    }

    /** Keeps only letters, digits and underscores, at most 25 characters. */
    private static String safe(final String s) {
        final StringBuilder out = new StringBuilder();
        for (final char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                out.append(c);
            }
            // Checked after appending, so output stops at exactly 25 kept characters.
            if (out.length() >= 25) break;
        }
        return out.toString();
    }

    private String playerName() {
        final ServerPlayer p = this.onlinePlayer();
        if (p != null) return p.getGameProfile().getName();
        // Offline runs fall back to the name the trigger supplied, or an empty string.
        return this.fields.getOrDefault("player", "");
    }

    /** Adds a note to the run's log. */
    public void note(final String note) {
        this.log.note(note);
    }
}
