/*
 * Serves the admin graph designer on the server side. handle() runs one action code: it changes
 * GraphStore, the config or the per-admin maps, then reopens the graphs screen, which is filled by
 * screenData(). Large graph saves go through receive(), which collects numbered JSON chunks in
 * UPLOADS until every slot is filled, then parses, saves and may run a test. All per-admin state
 * lives in three static maps keyed by the admin's UUID, and forget() clears all three together.
 */
package com.alvovik.admin;

import com.google.gson.JsonParser;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.graph.Caps;
import com.alvovik.graph.Graph;
import com.alvovik.graph.GraphEngine;
import com.alvovik.graph.GraphStore;
import com.alvovik.graph.Problem;
import com.alvovik.graph.RunLog;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.twitch.TwitchManager;
import com.alvovik.util.Tags;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The graph designer's actions. It accumulates the uploaded graph (large ones arrive in
 * chunks), remembers each admin's selections, and builds the screen payload on demand.
 */
public final class GraphActions {

    /** Uploads arrive in JSON pieces of at most this size. */
    public static final int CHUNK = 8_000;
    /**
     * Caps the declared chunk count, so one upload holds at most 64 × 8,000 = 512,000 characters
     * of JSON.
     */
    private static final int MAX_CHUNKS = 64;
    /**
     * Each slot in parts stays null until its chunk arrives; the array is filled in place, and
     * total fixes its length.
     */
    private record Upload(String graph, int total, String[] parts) {}
    /**
     * Holds at most one upload in progress per admin; starting a new one replaces the old entry.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();
    /** The graph each admin last had open. */
    private static final Map<UUID, String> SELECTED = new HashMap<>();
    /** The player an admin is viewing runs for. */
    private static final Map<UUID, UUID> VIEWING = new HashMap<>();

    private GraphActions() {}

    /**
     * Drops every per-admin entry for this UUID; without this call the static maps keep the
     * uploads, selections and viewed players of admins who are gone.
     */
    public static void forget(UUID admin) {
        UPLOADS.remove(admin);
        SELECTED.remove(admin);
        VIEWING.remove(admin);
    }

    /**
     * An error takes precedence and goes to chat in red; otherwise a success goes to the action
     * bar in green; when both are null nothing is shown.
     */
    private static void report(ServerPlayer admin, @Nullable String error, @Nullable Component success) {
        if (error != null) {
            admin.sendSystemMessage(Component.literal(error).withStyle(ChatFormatting.RED));
        } else if (success != null) {
            admin.displayClientMessage(success.copy().withStyle(ChatFormatting.GREEN), true);
        }
    }

    /** One inbound designer action; reopens the screen with fresh data. */
    public static void handle(ServerPlayer admin, int action, CompoundTag tag) {
        // The selection is updated before the switch, so any action that carries a graph id moves
        // it, even one that later returns early or is not recognised.
        String id = Tags.str(tag, "graph", "");
        if (!id.isEmpty()) SELECTED.put(admin.getUUID(), id);
        boolean open = false;
        switch (action) {
            case ServerActions.GRAPH_OPEN -> open = true;
            case ServerActions.GRAPH_SELECT -> { }
            case ServerActions.GRAPH_NEW -> {
                Graph g = GraphStore.create(Tags.str(tag, "name", ""), admin.level().getServer().registryAccess());
                SELECTED.put(admin.getUUID(), g.id);
                report(admin, null, Component.translatable("alvovik.graph.created", g.id));
            }
            case ServerActions.GRAPH_SAVE_CHUNK -> {
                // While chunks are still missing, or a chunk is rejected, this returns before the
                // screen is reopened, so the client is not refreshed mid-upload.
                if (!receive(admin, tag)) return;
            }
            case ServerActions.GRAPH_DELETE -> {
                String error = GraphStore.delete(id);
                // The engine is notified and the selection cleared whether or not the delete
                // reported an error.
                GraphEngine.graphChanged(id);
                SELECTED.remove(admin.getUUID());
                report(admin, error, Component.translatable("alvovik.graph.deleted", id));
            }
            case ServerActions.GRAPH_TOGGLE -> {
                Graph g = GraphStore.get(id);
                // An unknown id ends the action silently, without reopening the screen.
                if (g == null) return;
                g.enabled = !g.enabled;
                String error = GraphStore.save(g, admin.level().getServer().registryAccess());
                GraphEngine.graphChanged(id);
                report(admin, error, Component.translatable(
                    g.enabled ? "alvovik.graph.enabled" : "alvovik.graph.disabled", g.name));
            }
            // The "on" flag is read twice, for the store call and for the message key, and both
            // reads see the same tag value.
            case ServerActions.GRAPH_DEFAULT ->
                report(admin, GraphStore.setDefault(id, Tags.bool(tag, "on", false)),
                    Component.translatable(Tags.bool(tag, "on", false)
                        ? "alvovik.graph.default_on" : "alvovik.graph.default_off", id));
            case ServerActions.GRAPH_FORK -> {
                // Both a player UUID and an existing source graph are required; without either,
                // nothing happens and the screen is not reopened.
                if (Tags.read(tag, "player", UUIDUtil.CODEC).isEmpty() || GraphStore.get(id) == null) return;
                Graph copy = GraphStore.fork(id,
                    Tags.read(tag, "player", UUIDUtil.CODEC).orElseThrow(),
                    playerName(admin, Tags.read(tag, "player", UUIDUtil.CODEC).orElseThrow()),
                    admin.level().getServer().registryAccess());
                SELECTED.put(admin.getUUID(), copy.id);
                report(admin, null, Component.translatable("alvovik.graph.forked", copy.id,
                    playerName(admin, Tags.read(tag, "player", UUIDUtil.CODEC).orElseThrow())));
            }
            case ServerActions.GRAPH_PLAYER_DISABLE -> {
                if (Tags.read(tag, "player", UUIDUtil.CODEC).isEmpty()) return;
                UUID p = Tags.read(tag, "player", UUIDUtil.CODEC).orElseThrow();
                // Only a failure is shown here, because the success component is null.
                report(admin, GraphStore.setDisabled(p, playerName(admin, p), id, Tags.bool(tag, "disabled", false)),
                    null);
            }
            case ServerActions.GRAPH_PLAYER_RESET -> {
                if (Tags.read(tag, "player", UUIDUtil.CODEC).isEmpty()) return;
                report(admin, GraphStore.resetPlayer(Tags.read(tag, "player", UUIDUtil.CODEC).orElseThrow()),
                    Component.translatable("alvovik.graph.player_reset",
                        playerName(admin, Tags.read(tag, "player", UUIDUtil.CODEC).orElseThrow())));
            }
            // Empties the engine's run log with no message; the reopened screen then shows an
            // empty log.
            case ServerActions.GRAPH_LOG_CLEAR -> GraphEngine.log().clear();
            case ServerActions.GRAPH_ALL_TOGGLE -> {
                // Flips the global graphs switch and writes the config file at once, so the change
                // persists.
                AlvovikConfig.GRAPHS_ENABLED.set(!AlvovikConfig.GRAPHS_ENABLED.get());
                AlvovikConfig.SPEC.save();
                report(admin, null, Component.translatable(AlvovikConfig.GRAPHS_ENABLED.get()
                    ? "alvovik.graph.all_on" : "alvovik.graph.all_off"));
            }
            case ServerActions.GRAPH_PLAYER_RUNS -> {
                // A tag without a player clears the viewed player, and screenData then leaves out
                // the runs section.
                if (Tags.read(tag, "player", UUIDUtil.CODEC).isPresent()) {
                    VIEWING.put(admin.getUUID(), Tags.read(tag, "player", UUIDUtil.CODEC).orElseThrow());
                } else {
                    VIEWING.remove(admin.getUUID());
                }
            }
            case ServerActions.GRAPH_RETRIGGER -> {
                boolean dry = Tags.bool(tag, "dry", false);
                // A missing run id is read as 0.
                report(admin, GraphEngine.retrigger(admin, Tags.lng(tag, "run", 0), dry),
                    Component.translatable(dry ? "alvovik.graph.dry_done" : "alvovik.graph.retriggered"));
            }
            // Unrecognised actions return without reopening, although a graph id in the tag has
            // already been stored as the selection.
            default -> { return; }
        }
        // Only GRAPH_OPEN passes true as the last argument; every other handled action passes
        // false.
        AlvovikNetwork.openScreen(admin, AlvovikNetwork.SCREEN_GRAPHS, BlockPos.ZERO, open);
    }

    /**
     * Uses the stored profile name, else the first 8 characters of the UUID text; for example,
     * "123e4567-e89b-…" gives "123e4567".
     */
    private static String playerName(ServerPlayer admin, UUID player) {
        return AlvovikData.get(admin.level().getServer()).existingProfile(player)
            .map(p -> p.name).orElse(player.toString().substring(0, 8));
    }

    /** Collects one upload chunk; true once the whole graph has arrived and been handled. */
    private static boolean receive(ServerPlayer admin, CompoundTag tag) {
        String id = GraphStore.storedId(Tags.str(tag, "graph", ""));
        int index = Tags.integer(tag, "index", 0);
        int total = Tags.integer(tag, "total", 0);
        // Rejects bad framing: with total 3, only indexes 0, 1 and 2 are accepted, and a total
        // above 64 is refused.
        if (id.isEmpty() || total <= 0 || total > MAX_CHUNKS || index < 0 || index >= total) return false;
        Upload up = UPLOADS.get(admin.getUUID());
        // A new buffer starts when none exists, the graph or the total differs, or index 0
        // arrives. A resent chunk 0 therefore discards the earlier pieces, so chunk 0 must be sent
        // first.
        if (up == null || !up.graph.equals(id) || up.total != total || index == 0) {
            up = new Upload(id, total, new String[total]);
            UPLOADS.put(admin.getUUID(), up);
        }
        String data = Tags.str(tag, "data", "");
        // The size check comes after the buffer may have been reset, so an oversized chunk still
        // leaves that reset in place.
        if (data.length() > CHUNK) return false;
        up.parts[index] = data;
        // After chunk 0, the other chunks may arrive in any order; completion happens on whichever
        // call fills the last empty slot.
        for (String p : up.parts) if (p == null) return false;
        // The buffer is removed before parsing, so a parse failure or a rejected save leaves no
        // partial upload behind.
        UPLOADS.remove(admin.getUUID());
        Graph g;
        try {
            // The pieces are joined in index order, so the JSON is rebuilt no matter the order in
            // which they arrived.
            g = Graph.fromJson(id, JsonParser.parseString(String.join("", up.parts)).getAsJsonObject());
        } catch (RuntimeException e) {
            report(admin, "The graph couldn't be read: " + e.getMessage(), null);
            // A failure still returns true, so handle() reopens the screen with the stored data.
            return true;
        }
        // The id is set again after parsing so the stored graph always uses the upload's id from
        // above, whatever id the JSON itself carried.
        g.id = id;
        // The limits are checked only after a full parse; the message states the limits as fixed
        // numbers.
        if (g.nodes.size() > Graph.MAX_NODES || g.wires.size() > Graph.MAX_WIRES) {
            report(admin, "Graphs can have at most 200 nodes and 400 wires.", null);
            return true;
        }
        String error = GraphStore.save(g, admin.level().getServer().registryAccess());
        // The engine is notified and the graph selected even when save returned an error.
        GraphEngine.graphChanged(id);
        SELECTED.put(admin.getUUID(), id);
        if (error != null) {
            report(admin, error, null);
            return true;
        }
        // The count is used only on the plain save path below, where it picks the yellow warning
        // over the green saved message.
        long errors = g.problems.stream().filter(Problem::error).count();
        String after = Tags.str(tag, "after", "");
        // After "test" or "dry", the saved graph is run at once with sample field values, an
        // optional start node and an amount, and that result's message replaces the saved message.
        if (after.equals("test") || after.equals("dry")) {
            Map<String, String> fields = new LinkedHashMap<>();
            CompoundTag sample = Tags.compound(tag, "fields");
            // Each sample field is read as a string, and LinkedHashMap keeps the tag's key
            // iteration order.
            for (String key : sample.getAllKeys()) fields.put(key, Tags.str(sample, key, ""));
            String run = GraphEngine.test(admin, g, Tags.str(tag, "node", "").isEmpty()
                ? null : Tags.str(tag, "node", ""), fields, Tags.dbl(tag, "amount", 0),
                after.equals("dry"));
            report(admin, run, Component.translatable(
                after.equals("dry") ? "alvovik.graph.dry_done" : "alvovik.graph.test_done"));
            return true;
        }
        if (errors > 0) {
            admin.displayClientMessage(Component.translatable("alvovik.graph.saved_errors", errors)
                .withStyle(ChatFormatting.YELLOW), true);
        } else {
            report(admin, null, Component.translatable("alvovik.graph.saved", g.name));
        }
        return true;
    }

    /** Everything the screen needs that the server can only know. */
    public static CompoundTag screenData(ServerPlayer admin) {
        // Collects config caps, the global switch and the chunk size, so the client can split
        // uploads to match CHUNK.
        CompoundTag out = new CompoundTag();
        out.put("caps", Caps.fromConfig().save());
        out.putBoolean("enabled", AlvovikConfig.GRAPHS_ENABLED.get());
        out.putInt("chunk", CHUNK);
        // Summaries of every graph, for the list.
        ListTag list = new ListTag();
        for (Graph g : GraphStore.graphs().values()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", g.id);
            e.putString("name", g.name);
            e.putBoolean("enabled", g.enabled);
            e.putBoolean("default", GraphStore.defaults().contains(g.id));
            // Problems are split by their error flag: each one adds to either errors or warnings,
            // never both.
            e.putInt("errors", (int) g.problems.stream().filter(Problem::error).count());
            e.putInt("warnings", (int) g.problems.stream().filter(p -> !p.error()).count());
            list.add(e);
        }
        out.put("graphs", list);
        // The selected graph, in detail.
        String selected = SELECTED.get(admin.getUUID());
        Graph g = selected == null ? null : GraphStore.get(selected);
        // When there is no selection, or it names a deleted graph, the first graph in the store's
        // iteration order is shown instead; SELECTED itself is left as it was.
        if (g == null && !GraphStore.graphs().isEmpty()) {
            g = GraphStore.graphs().values().iterator().next();
        }
        if (g != null) {
            out.putString("selected", g.id);
            out.putString("json", g.toJson().toString());
            ListTag stats = new ListTag();
            // One entry per node that has engine stats: run and fail counts plus the last error
            // text.
            for (Map.Entry<String, GraphEngine.NodeStats> e : GraphEngine.stats(g.id).entrySet()) {
                CompoundTag stat = new CompoundTag();
                stat.putString("node", e.getKey());
                stat.putInt("runs", e.getValue().runs);
                stat.putInt("fails", e.getValue().fails);
                stat.putString("error", e.getValue().lastError);
                stats.add(stat);
            }
            out.put("stats", stats);
        }
        // Players, and their assignments.
        out.put("players", players(admin));
        // The execution log.
        ListTag log = new ListTag();
        // The whole log is sent on every open, not only the selected graph's runs.
        for (RunLog.Entry e : GraphEngine.log().entries()) log.add(e.save());
        out.put("log", log);
        // A specific player's runs, if one was asked for.
        UUID viewing = VIEWING.get(admin.getUUID());
        // The runs section appears only after a GRAPH_PLAYER_RUNS action with a player has set
        // VIEWING.
        if (viewing != null) {
            Tags.store(out, "runsPlayer", UUIDUtil.CODEC, viewing);
            out.putString("runsName", playerName(admin, viewing));
            ListTag runs = new ListTag();
            for (RunLog.Entry e : GraphEngine.log().forPlayer(viewing)) runs.add(e.save());
            out.put("runs", runs);
        }
        return out;
    }

    /** Linked, online, or assigned players only. */
    private static ListTag players(ServerPlayer admin) {
        AlvovikData data = AlvovikData.get(admin.level().getServer());
        Map<UUID, CompoundTag> map = new LinkedHashMap<>();
        for (PlayerProfile p : data.profiles()) {
            boolean online = admin.level().getServer().getPlayerList().getPlayer(p.uuid) != null;
            // A profile is listed if it has a Twitch link, the player is online, or a graph
            // assignment exists; all others are skipped.
            if (p.twitch == null && !online && GraphStore.assignment(p.uuid) == null) continue;
            CompoundTag e = new CompoundTag();
            Tags.store(e, "uuid", UUIDUtil.CODEC, p.uuid);
            e.putString("name", p.name);
            e.putBoolean("online", online);
            e.putBoolean("linked", p.twitch != null);
            // Valid can only be true for a linked profile.
            e.putBoolean("valid", p.twitch != null && p.twitch.valid());
            if (p.twitch != null) e.putString("login", p.twitch.login());
            e.putBoolean("live", TwitchManager.isLive(p.uuid));
            e.putBoolean("effects", p.twitchEffects);
            e.putInt("runs", GraphEngine.log().countFor(p.uuid));
            GraphStore.Assignment a = GraphStore.assignment(p.uuid);
            if (a != null) {
                CompoundTag rep = new CompoundTag();
                // Copies the assignment's replace map as string pairs, then its disabled and added
                // graph lists.
                a.replace.forEach(rep::putString);
                e.put("replace", rep);
                ListTag dis = new ListTag();
                a.disable.forEach(d -> dis.add(StringTag.valueOf(d)));
                e.put("disable", dis);
                ListTag added = new ListTag();
                a.add.forEach(d -> added.add(StringTag.valueOf(d)));
                e.put("add", added);
            }
            // Keyed by UUID, so a repeated profile UUID overwrites the earlier entry but keeps its
            // first position in the list.
            map.put(p.uuid, e);
        }
        ListTag out = new ListTag();
        map.values().forEach(out::add);
        return out;
    }
}
