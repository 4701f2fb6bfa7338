package com.alvovik.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvovik.Alvovik;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.util.Json;
import com.alvovik.util.PrettyJson;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;

/**
 * Loads, validates and saves the graph files, and remembers, per player, which
 * graphs run for them and which were swapped out or switched off.
 */
public final class GraphStore {
    /** Folder, under the Alvovik config folder, for the graph files. */
    public static final String DIR = "graphs";
    /** File with the defaults and per-player overrides, under the Alvovik config folder. */
    public static final String ASSIGNMENTS = "graph_assignments.json";

    /** The built-in graphs copied out on first run. */
    public static final List<String> DEFAULT_GRAPHS = List.of("encounters", "twitch_default", "quest_rewards");

    private GraphStore() {
    }

    /** One player's graph set on top of the defaults. */
    public static final class Assignment {
        /** Player name at the time this last changed, for humans reading the file. */
        public String name = "";
        /** Default graph id -> this player's copy to run instead. */
        public final Map<String, String> replace = new LinkedHashMap<>();
        /** Default graph ids switched off for this player with no replacement. */
        public final Set<String> disable = new LinkedHashSet<>();
        /** Extra graph ids that run for this player on top of the defaults. */
        public final Set<String> add = new LinkedHashSet<>();

        // True if this assignment changes nothing and can be dropped.
        boolean isEmpty() {
            return this.replace.isEmpty() && this.disable.isEmpty() && this.add.isEmpty();
        }
    }

    /**
     * Keyed by graph id in sorted order, so report() and every id listing come out alphabetical.
     */
    private static final Map<String, Graph> GRAPHS = new TreeMap<>();
    /**
     * Insertion order is the run order of the defaults; callers keep it free of duplicates by
     * checking contains() before adding.
     */
    private static final List<String> DEFAULTS = new ArrayList<>();
    /**
     * Insertion order is kept so graph_assignments.json is written back with the players in the
     * order they were read or added.
     */
    private static final Map<UUID, Assignment> PLAYERS = new LinkedHashMap<>();
    /**
     * Only ever grows; a caller holding an older number knows its copy of the graphs or
     * assignments is out of date.
     */
    private static int version;

    // Path of the graphs folder under the Alvovik config folder.
    public static Path dir() {
        return AlvovikJsonConfigs.dir().resolve(DIR);
    }

    // Bumped whenever the graphs or the assignments change.
    public static int version() {
        return version;
    }

    /**
     * The live map, not a copy; changes made through it skip the version bump.
     */
    public static Map<String, Graph> graphs() {
        return GRAPHS;
    }

    // One graph by id, or null.
    @Nullable
    public static Graph get(String id) {
        return GRAPHS.get(id);
    }

    // The default graph ids.
    public static List<String> defaults() {
        return DEFAULTS;
    }

    /**
     * The live map, not a copy; changes made through it reach the file only on the next
     * saveAssignments().
     */
    public static Map<UUID, Assignment> players() {
        return PLAYERS;
    }

    // One player's assignment, or null if it's all defaults.
    @Nullable
    public static Assignment assignment(UUID player) {
        return PLAYERS.get(player);
    }

    /** Drop all runtime state. */
    public static void reset() {
        GRAPHS.clear();
        DEFAULTS.clear();
        PLAYERS.clear();
        version++;
    }

    /** A graph id made of lowercase letters, digits and _, at most 40 long; may be empty. */
    public static String cleanId(String raw) {
        StringBuilder out = new StringBuilder();
        // Lowercasing comes first, so "My Quest-2" becomes "my_quest_2".
        for (char c : raw.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_') {
                out.append(c);
            } else if (c == ' ' || c == '-') {
                // Spaces and dashes become one _, and never a leading one or two in a row, so "a -
                // b" becomes "a_b"; every other character is dropped.
                if (!out.isEmpty() && out.charAt(out.length() - 1) != '_') {
                    out.append('_');
                }
            }
            // Checked after each character, so the result stops at exactly 40 characters.
            if (out.length() >= 40) {
                break;
            }
        }
        return out.toString();
    }

    /**
     * The id a graph is saved under: a loaded graph keeps its own, which is its file's name, so
     * saving writes that file back; any other id is cleaned.
     */
    public static String storedId(String raw) {
        return GRAPHS.containsKey(raw) ? raw : cleanId(raw);
    }

    /** An unused graph id built from a name, so copies never collide. */
    public static String freeId(String base) {
        String clean = cleanId(base);
        // An input with no usable characters, such as "!!!", still gets a real id.
        if (clean.isEmpty()) {
            clean = "graph";
        }
        if (!GRAPHS.containsKey(clean)) {
            return clean;
        }
        // Suffixes start at 2, so the second "quest" becomes "quest_2". The base is cut to 36
        // characters so the id stays near the 40 limit while i is below 100.
        for (int i = 2; ; i++) {
            String id = clean.substring(0, Math.min(clean.length(), 36)) + "_" + i;
            if (!GRAPHS.containsKey(id)) {
                return id;
            }
        }
    }

    /**
     * Read every graph file in the graphs folder and the assignments,
     * validate each graph, and return the problem lines.
     */
    public static List<String> load(HolderLookup.Provider registries) {
        List<String> problems = new ArrayList<>();
        // Everything is cleared and the version bumped before reading, so a file that fails to
        // read drops its graph rather than leaving a stale copy.
        GRAPHS.clear();
        DEFAULTS.clear();
        PLAYERS.clear();
        version++;

        Path dir = dir();
        try {
            // The built-ins are copied only when the folder itself is missing, so graphs a user
            // deleted from an existing folder stay deleted.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                // First run: copy the built-in graphs out.
                for (String id : DEFAULT_GRAPHS) {
                    copyDefault("graphs/" + id + ".json", dir.resolve(id + ".json"));
                }
            }
            Path assignments = AlvovikJsonConfigs.dir().resolve(ASSIGNMENTS);
            // Copied separately from the graphs, so this file comes back even when the graphs
            // folder is already there.
            if (!Files.exists(assignments)) {
                copyDefault(ASSIGNMENTS, assignments);
            }
        } catch (Exception e) {
            problems.add("graphs: couldn't create the default files (" + e.getMessage() + ")");
        }

        // Read once and shared by every graph in this load.
        Caps caps = Caps.fromConfig();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                // "foo.json" gives the id "foo"; only the last ".json" is removed.
                String fileId = file.getFileName().toString().replaceFirst("\\.json$", "");
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    Graph g = Graph.fromJson(fileId, JsonParser.parseReader(reader).getAsJsonObject());
                    // The file decides the id.
                    g.id = fileId;
                    g.problems = GraphValidator.validate(g, registries, caps);
                    // A graph with errors is still stored so the editor can show it; validation
                    // errors alone never drop it from the map.
                    GRAPHS.put(g.id, g);
                    for (Problem p : g.problems) {
                        if (p.error()) {
                            // Errors disable the graph.
                            problems.add("graphs/" + file.getFileName() + ": "
                                    + (p.node() == null ? "" : p.node() + " ") + p.message() + " (graph disabled)");
                        }
                    }
                } catch (Exception e) {
                    // One bad file is skipped and reported; the others still load.
                    problems.add("graphs/" + file.getFileName() + " could not be read (" + e.getMessage() + "), skipped");
                }
            }
        } catch (Exception e) {
            problems.add("graphs: couldn't list " + dir + " (" + e.getMessage() + ")");
        }

        Path file = AlvovikJsonConfigs.dir().resolve(ASSIGNMENTS);
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            readAssignments(JsonParser.parseReader(reader).getAsJsonObject(), problems);
        } catch (Exception e) {
            // With this file unreadable, every player override is lost for this load, and only the
            // built-in ids that loaded become defaults.
            problems.add(ASSIGNMENTS + " could not be read (" + e.getMessage() + "), only built-in defaults run");
            // Without the assignments file the built-in default graphs that exist run for everyone.
            for (String id : DEFAULT_GRAPHS) {
                if (GRAPHS.containsKey(id)) {
                    DEFAULTS.add(id);
                }
            }
        }

        Alvovik.LOGGER.info("[Alvovik] Loaded {} graphs ({} default)", GRAPHS.size(), DEFAULTS.size());
        return problems;
    }

    // Copy one built-in default file out into the config folder.
    private static void copyDefault(String name, Path to) throws Exception {
        try (InputStream in = GraphStore.class.getResourceAsStream("/alvovik_defaults/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing built-in " + name);
            }
            Files.copy(in, to);
        }
    }

    // Parse the defaults and per-player blocks of graph_assignments.json.
    private static void readAssignments(JsonObject root, List<String> problems) {
        // An unknown id is reported and left out. A repeated id is kept once, at its first place
        // in the list.
        for (String id : Json.strings(root, "default")) {
            if (!GRAPHS.containsKey(id)) {
                problems.add(ASSIGNMENTS + ": default graph '" + id + "' doesn't exist");
                continue;
            }
            if (!DEFAULTS.contains(id)) {
                DEFAULTS.add(id);
            }
        }
        JsonObject players = Json.obj(root, "players");
        for (String key : players.keySet()) {
            UUID uuid;
            try {
                // A key that isn't a UUID is reported and its block skipped; the other players
                // still load.
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                problems.add(ASSIGNMENTS + ": '" + key + "' isn't a player UUID");
                continue;
            }
            JsonObject p = Json.obj(players, key);
            Assignment a = new Assignment();
            a.name = Json.str(p, "name", "");
            JsonObject replace = Json.obj(p, "replace");
            // A missing target is only reported and still kept, so the file keeps it on the next
            // save; graphsFor() skips ids that don't load.
            for (String from : replace.keySet()) {
                // A replacement pointing at a missing graph would just not run; say so.
                String to = Json.str(replace, from, "");
                if (!GRAPHS.containsKey(to)) {
                    problems.add(ASSIGNMENTS + ": " + a.name + "'s replacement '" + to + "' doesn't exist");
                }
                a.replace.put(from, to);
            }
            // Disabled ids aren't checked against GRAPHS; an id that isn't a default has no
            // effect.
            a.disable.addAll(Json.strings(p, "disable"));
            // Like replacements, a missing extra is reported but kept.
            for (String id : Json.strings(p, "add")) {
                if (!GRAPHS.containsKey(id)) {
                    problems.add(ASSIGNMENTS + ": " + a.name + "'s extra graph '" + id + "' doesn't exist");
                }
                a.add.add(id);
            }
            PLAYERS.put(uuid, a);
        }
    }

    /** The problems found by validation, as text lines for the editor. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        // Warnings are listed as well as errors; load() reports only the errors.
        for (Graph g : GRAPHS.values()) {
            for (Problem p : g.problems) {
                out.add("graphs/" + g.id + ".json: " + (p.error() ? "" : "(warning) ")
                        + (p.node() == null ? "" : p.node() + " ") + p.message());
            }
        }
        return out;
    }

    /**
     * The graphs that fire for this player: the defaults they didn't swap or
     * switch off, their own copies put in their place, plus their extras.
     */
    public static List<Graph> graphsFor(UUID player) {
        Assignment a = PLAYERS.get(player);
        List<Graph> out = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        for (String id : DEFAULTS) {
            // Disable wins over replace for the same default.
            if (a != null && a.disable.contains(id)) {
                continue;
            }
            // Their replacement stands in for the default; otherwise the default runs.
            ids.add(a != null ? a.replace.getOrDefault(id, id) : id);
        }
        if (a != null) {
            ids.addAll(a.add);
        }
        for (String id : ids) {
            Graph g = GRAPHS.get(id);
            // Only graphs that exist and are runnable are returned; ids that don't resolve are
            // skipped quietly.
            if (g != null && g.runnable()) {
                out.add(g);
            }
        }
        return out;
    }

    /** The default graphs, in order, runnable only. */
    public static List<Graph> defaultGraphs() {
        List<Graph> out = new ArrayList<>();
        for (String id : DEFAULTS) {
            Graph g = GRAPHS.get(id);
            if (g != null && g.runnable()) {
                out.add(g);
            }
        }
        return out;
    }

    /** Write one graph to its file and keep it loaded; null on success. */
    @Nullable
    public static String save(Graph g, HolderLookup.Provider registries) {
        // The file name and the map key always agree.
        String id = storedId(g.id);
        if (id.isEmpty()) {
            return "Give the graph an id (letters, digits and _).";
        }
        g.id = id;
        if (g.name.isBlank()) {
            g.name = id;
        }
        // Called before validation and the write, so the saved file carries the change.
        g.changed();
        g.problems = GraphValidator.validate(g, registries, Caps.fromConfig());
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve(id + ".json"), PrettyJson.write(g.toJson()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "Couldn't save " + id + ".json: " + e.getMessage();
        }
        // The map is updated only after the write succeeds; a failed save leaves the loaded graph
        // as it was.
        GRAPHS.put(id, g);
        version++;
        return null;
    }

    /** Delete a graph's file and drop it from the defaults and every player's assignment; null on success. */
    @Nullable
    public static String delete(String id) {
        // Only graphs that are loaded can be deleted; a file whose read failed can't be removed
        // from here.
        if (!GRAPHS.containsKey(id)) {
            return "There's no graph called " + id + ".";
        }
        try {
            Files.deleteIfExists(dir().resolve(id + ".json"));
        } catch (Exception e) {
            return "Couldn't delete " + id + ".json: " + e.getMessage();
        }
        GRAPHS.remove(id);
        DEFAULTS.remove(id);
        for (Assignment a : PLAYERS.values()) {
            // Drops every replacement that points at the deleted graph as well as one replacing
            // it, so that player gets the original default back.
            a.replace.values().removeIf(id::equals);
            a.replace.remove(id);
            a.disable.remove(id);
            a.add.remove(id);
        }
        // Players left with no overrides are dropped, so they fall back to the defaults.
        PLAYERS.values().removeIf(Assignment::isEmpty);
        return saveAssignments();
    }

    /**
     * A blank graph, disabled so a half-built idea doesn't run, with one node to
     * start from. Saved straight away so it survives a restart.
     */
    public static Graph create(String rawName, HolderLookup.Provider registries) {
        // A blank name still gets a free id such as "graph" or "graph_2".
        Graph g = new Graph(freeId(rawName.isBlank() ? "graph" : rawName));
        g.name = rawName.isBlank() ? g.id : rawName.trim();
        g.enabled = false;
        g.nodes.add(new GraphNode("n1", "test", 40, 60));
        // The error text from save() is ignored here; the graph is returned even when it didn't
        // save.
        save(g, registries);
        return g;
    }

    /**
     * A copy of a graph that this player gets to keep for themselves.
     * If the graph is a default, the copy is swapped in for them, so they
     * replace the default version. If they already have their own copy, that
     * one is returned instead of making a second copy.
     */
    public static Graph fork(String fromId, UUID player, String playerName, HolderLookup.Provider registries) {
        // The assignment is created before anything else, so a missing source graph still leaves
        // an empty entry for this player in memory.
        Assignment a = PLAYERS.computeIfAbsent(player, k -> new Assignment());
        a.name = playerName;
        // Reuse their own copy if they already have one.
        String existing = a.replace.get(fromId);
        // A stored copy is reused only if it still loads; otherwise a new copy is made.
        if (existing != null && GRAPHS.containsKey(existing)) {
            return GRAPHS.get(existing);
        }
        Graph from = GRAPHS.get(fromId);
        if (from == null) {
            throw new IllegalArgumentException("no graph " + fromId);
        }
        // "twitch_default" forked for Steve gives the id "twitch_steve", passed through cleanId.
        String base = fromId.replaceFirst("_default$", "");
        Graph copy = from.copy(freeId(base + "_" + playerName));
        copy.name = from.name + " (" + playerName + ")";
        // A copy that didn't save is not assigned, so the player keeps running the original.
        if (save(copy, registries) != null) {
            return copy;
        }
        // The copy is recorded against its source either way, so forking again finds it. A copy
        // of a default replaces it for this player only; a copy of any other graph also runs as
        // an extra on top.
        a.replace.put(fromId, copy.id);
        if (!DEFAULTS.contains(fromId)) {
            a.add.add(copy.id);
        }
        saveAssignments();
        return copy;
    }

    /** Turn a graph on or off as a default for everyone; null on success. */
    @Nullable
    public static String setDefault(String id, boolean on) {
        if (!GRAPHS.containsKey(id)) {
            return "There's no graph called " + id + ".";
        }
        if (on && !DEFAULTS.contains(id)) {
            DEFAULTS.add(id);
        }
        if (!on) {
            DEFAULTS.remove(id);
        }
        return saveAssignments();
    }

    /**
     * Turn a default off for this player, or on again, null on success.
     */
    @Nullable
    public static String setDisabled(UUID player, String playerName, String id, boolean disabled) {
        // The name is updated even when nothing else changes; an entry that ends up empty is
        // removed instead of being written.
        Assignment a = PLAYERS.computeIfAbsent(player, k -> new Assignment());
        a.name = playerName;
        if (disabled) {
            a.disable.add(id);
        } else {
            a.disable.remove(id);
        }
        if (a.isEmpty()) {
            PLAYERS.remove(player);
        }
        return saveAssignments();
    }

    /** Forget everything a player changed; they go back to run the defaults. */
    @Nullable
    public static String resetPlayer(UUID player) {
        PLAYERS.remove(player);
        return saveAssignments();
    }

    /** Write the defaults and player overrides to graph_assignments.json; null on success. */
    @Nullable
    public static String saveAssignments() {
        // The version is bumped before the write, so it changes even when the write fails.
        version++;
        JsonObject root = new JsonObject();
        // Written at the top of the file for people editing it by hand; readAssignments() never
        // reads it.
        root.addProperty("_readme",
                "Which graphs run for whom. Everyone runs 'default'; a player's 'replace' swaps a default graph for their own copy, 'disable' switches one off for them and 'add' runs extra graphs. Edit in-game: /alvovik admin panel > Graphs.");
        JsonArray defaults = new JsonArray();
        DEFAULTS.forEach(defaults::add);
        root.add("default", defaults);
        JsonObject players = new JsonObject();
        for (Map.Entry<UUID, Assignment> e : PLAYERS.entrySet()) {
            Assignment a = e.getValue();
            JsonObject p = new JsonObject();
            p.addProperty("name", a.name);
            JsonObject replace = new JsonObject();
            // Insertion order is kept, so entries are written in the order they were added.
            a.replace.forEach(replace::addProperty);
            p.add("replace", replace);
            JsonArray disable = new JsonArray();
            a.disable.forEach(disable::add);
            p.add("disable", disable);
            JsonArray add = new JsonArray();
            a.add.forEach(add::add);
            p.add("add", add);
            players.add(e.getKey().toString(), p);
        }
        root.add("players", players);
        try {
            Files.createDirectories(AlvovikJsonConfigs.dir());
            Files.writeString(AlvovikJsonConfigs.dir().resolve(ASSIGNMENTS), PrettyJson.write(root), StandardCharsets.UTF_8);
            return null;
        } catch (Exception e) {
            return "Couldn't save " + ASSIGNMENTS + ": " + e.getMessage();
        }
    }
}
