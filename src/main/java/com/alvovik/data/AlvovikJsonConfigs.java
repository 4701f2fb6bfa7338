package com.alvovik.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvovik.Alvovik;
import com.alvovik.encounter.EncounterSettings;
import com.alvovik.encounter.EncounterType;
import com.alvovik.graph.GraphStore;
import com.alvovik.guild.GuildConfig;
import com.alvovik.quest.CommunityConfig;
import com.alvovik.quest.QuestPools;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.RewardPools;
import com.alvovik.quest.Targets;
import com.alvovik.twitch.TwitchConfig;
import com.alvovik.twitch.TwitchManager;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.PrettyJson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** Loads every Alvovik JSON config, validates it, and applies it to the live data. */
public final class AlvovikJsonConfigs {

    public static final String[] FILES = {
            "quest_pools.json", "rewards.json", "encounters.json", "community_goals.json",
            "twitch.json", "guild.json"
    };

    private static JsonObject poolsRoot = readDefault("quest_pools.json");
    private static QuestPools pools = QuestPools.parse(poolsRoot);
    private static boolean poolsEditable;

    private static JsonObject rewardsRoot = readDefault("rewards.json");
    private static RewardPools rewards = RewardPools.parse(rewardsRoot);
    private static boolean rewardsEditable;

    private static EncounterSettings encounters = EncounterSettings.parse(readDefault("encounters.json"));
    private static JsonObject communityRoot = readDefault("community_goals.json");
    private static CommunityConfig community = CommunityConfig.parse(communityRoot);
    private static boolean communityEditable;

    private static TwitchConfig twitch = TwitchConfig.OFF;

    private static GuildConfig guild = GuildConfig.parse(readDefault("guild.json"));

    private AlvovikJsonConfigs() {}

    // ===== Queries =====

    public static QuestPools pools() {
        return pools;
    }

    public static RewardPools rewards() {
        return rewards;
    }

    public static EncounterSettings encounters() {
        return encounters;
    }

    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("alvovik");
    }

    // ===== Loading =====

    /**
     * Reads every JSON file from config/alvovik (copying the bundled default on first run), validates
     * everything, and applies it to the live data. Returns the list of problems found; a file that
     * can't be read falls back to the built-in defaults instead of crashing the game.
     */
    public static List<String> load(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        // a file that can't be read uses the built-in defaults and is then not editable in-game
        poolsRoot = read("quest_pools.json", problems);
        poolsEditable = problems.isEmpty();
        if (poolsEditable) {
            // Mod places are merged only into a file that really came from disk, so a broken
            // quest_pools.json is never overwritten with defaults plus mod entries.
            addModPlaces(problems);
        }
        // Parsed after the merge so the live pools include any quests just added for installed
        // mods.
        pools = QuestPools.parse(poolsRoot);
        // Problems accumulate across files, so each file's editability compares the list size
        // before and after its own read rather than checking for emptiness.
        int before = problems.size();
        rewardsRoot = read("rewards.json", problems);
        rewardsEditable = problems.size() == before;
        rewards = RewardPools.parse(rewardsRoot);
        encounters = EncounterSettings.parse(read("encounters.json", problems));
        before = problems.size();
        communityRoot = read("community_goals.json", problems);
        communityEditable = problems.size() == before;
        community = CommunityConfig.parse(communityRoot);
        guild = GuildConfig.parse(read("guild.json", problems));

        // Captured before twitch is replaced, since the comparison needs the id from the previous
        // load; on the first load this is the id of TwitchConfig.OFF.
        String oldClientId = twitch.clientId();
        twitch = TwitchConfig.parse(read("twitch.json", problems));
        if (!oldClientId.equals(twitch.clientId())) {
            TwitchManager.reload(server); // the client id changed, so restart Twitch with it
        }

        // Validation runs after every field is reassigned, because validate reads the static
        // fields rather than the freshly read JSON.
        problems.addAll(validate(server.registryAccess()));
        problems.addAll(GraphStore.load(server.registryAccess()));
        for (String p : problems) {
            Alvovik.LOGGER.warn("[Alvovik] {}", p);
        }
        Alvovik.LOGGER.info("[Alvovik] Loaded quest pools ({} types)", pools.pools.size());
        return problems;
    }

    /** Whether the loaded config can be edited in-game (a valid quest_pools.json is on disk). */
    public static boolean poolsEditable() {
        return poolsEditable;
    }

    /** Whether the loaded config can be edited in-game (a valid rewards.json is on disk). */
    public static boolean rewardsEditable() {
        return rewardsEditable;
    }

    public static JsonObject rewardsRoot() {
        return rewardsRoot;
    }

    public static GuildConfig guild() {
        return guild;
    }

    public static TwitchConfig twitch() {
        return twitch;
    }

    public static CommunityConfig community() {
        return community;
    }

    /** Whether the loaded config can be edited in-game (a valid community_goals.json is on disk). */
    public static boolean communityEditable() {
        return communityEditable;
    }

    /**
     * Mutable editor access (the in-game GUI): applies {@code edit} to a copy of the current JSON;
     * if it succeeds the copy is saved, re-parsed and applied. Returns null on success, otherwise a
     * one-line error (nothing is changed). Editing is refused entirely when the file isn't editable.
     */
    public interface PoolEdit {
        String apply(JsonObject root);
    }

    public static String editPools(PoolEdit edit) {
        if (!poolsEditable) {
            return notEditable("quest_pools.json");
        }
        // The edit works on a deep copy so a failed edit or failed save leaves poolsRoot and pools
        // untouched.
        JsonObject copy = poolsRoot.deepCopy();
        String error = apply(edit, copy, "quest_pools.json");
        if (error != null) {
            return error;
        }
        // The root is swapped and re-parsed only after apply has written the file, so the
        // in-memory state never gets ahead of what is on disk.
        poolsRoot = copy;
        pools = QuestPools.parse(copy);
        return null;
    }

    public static String editRewards(PoolEdit edit) {
        if (!rewardsEditable) {
            return notEditable("rewards.json");
        }
        JsonObject copy = rewardsRoot.deepCopy();
        String error = apply(edit, copy, "rewards.json");
        if (error != null) {
            return error;
        }
        rewardsRoot = copy;
        rewards = RewardPools.parse(copy);
        return null;
    }

    public static String editCommunity(PoolEdit edit) {
        if (!communityEditable) {
            return notEditable("community_goals.json");
        }
        JsonObject copy = communityRoot.deepCopy();
        String error = apply(edit, copy, "community_goals.json");
        if (error != null) {
            return error;
        }
        communityRoot = copy;
        community = CommunityConfig.parse(copy);
        return null;
    }

    /**
     * Adds the quests from the bundled mod_places.json for every installed mod that hasn't been
     * added yet, and saves quest_pools.json with those mods recorded in added_for_mods.
     */
    private static void addModPlaces(List<String> problems) {
        JsonObject copy = poolsRoot.deepCopy();
        // The bundled mod_places.json is always the source; installed mods are checked through the
        // mod loader's isLoaded.
        List<String> added = mergeModPlaces(copy, readDefault("mod_places.json"), ModList.get()::isLoaded);
        if (added.isEmpty()) {
            return;
        }
        // A failed save drops the merged copy, so the same mods are tried again on the next load
        // because added_for_mods was not persisted.
        String error = apply(root -> null, copy, "quest_pools.json"); // null edit = just save the copy
        if (error != null) {
            problems.add(error);
            return;
        }
        poolsRoot = copy;
        Alvovik.LOGGER.info("[Alvovik] Added quests for places from {} to quest_pools.json", added);
    }

    /**
     * The merge's testable core. Adds the entries of the places file for each installed mod (keys
     * starting with "_" are skipped) that isn't recorded in the config's added_for_mods, recording
     * it there; returns the added ones, and matches targets already present so hand-written entries
     * aren't duplicated.
     */
    public static List<String> mergeModPlaces(JsonObject root, JsonObject places,
                                              Predicate<String> installed) {
        // When added_for_mods is missing or not an array, a fresh array is used; it is attached to
        // root only if something was added.
        JsonArray done = root.has("added_for_mods") && root.get("added_for_mods").isJsonArray()
                ? root.getAsJsonArray("added_for_mods") : new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : done) {
            // Each recorded element must be a JSON string; any other element makes getAsString
            // throw.
            seen.add(e.getAsString());
        }
        if (!root.has("pools") || !root.get("pools").isJsonObject()) {
            // A missing or non-object pools value is replaced with an empty object, discarding
            // whatever non-object was there.
            root.add("pools", new JsonObject());
        }
        JsonObject lists = root.getAsJsonObject("pools");
        List<String> added = new ArrayList<>();
        for (Map.Entry<String, JsonElement> mod : places.entrySet()) {
            // A mod is skipped when its key starts with "_", when it is already recorded, or when
            // it isn't installed; recorded mods are never merged twice, even if their entries were
            // later removed by hand.
            if (mod.getKey().startsWith("_") || seen.contains(mod.getKey()) || !installed.test(mod.getKey())) {
                continue;
            }
            // Each mod value must be an object mapping quest type ids to arrays of entries; other
            // shapes throw.
            for (Map.Entry<String, JsonElement> type : mod.getValue().getAsJsonObject().entrySet()) {
                if (!lists.has(type.getKey()) || !lists.get(type.getKey()).isJsonArray()) {
                    // A type list that is missing or not an array is replaced with an empty array
                    // before entries are appended.
                    lists.add(type.getKey(), new JsonArray());
                }
                JsonArray list = lists.getAsJsonArray(type.getKey());
                Set<String> targets = new HashSet<>();
                // Existing targets are collected so entries whose target is already listed are not
                // duplicated; entries without a target are ignored here.
                for (JsonElement e : list) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("target")) {
                        targets.add(e.getAsJsonObject().get("target").getAsString());
                    }
                }
                for (JsonElement e : type.getValue().getAsJsonArray()) {
                    // Set.add returns false for a target already present, which also de-duplicates
                    // repeats within the same mod's list. Every places entry must have a target.
                    if (targets.add(e.getAsJsonObject().get("target").getAsString())) {
                        // Copied deeply so later edits to the config never alias the parsed places
                        // document.
                        list.add(e.deepCopy());
                    }
                }
            }
            // A mod is recorded even when all its targets were already present, so it is not
            // checked again.
            done.add(mod.getKey());
            added.add(mod.getKey());
        }
        if (!added.isEmpty()) {
            root.add("added_for_mods", done);
        }
        return added;
    }

    private static String notEditable(String file) {
        return file + " has errors, so it can't be edited in-game. Fix it (or delete it to get the defaults) and reload.";
    }

    private static String apply(PoolEdit edit, JsonObject copy, String file) {
        // A non-null result from the edit aborts before anything is written to disk.
        String error = edit.apply(copy);
        if (error != null) {
            return error;
        }
        try {
            Files.createDirectories(dir());
            // The whole copy is rewritten in pretty-printed form, so hand formatting and key order
            // in the file follow PrettyJson output.
            Files.writeString(dir().resolve(file), PrettyJson.write(copy), StandardCharsets.UTF_8);
            return null;
        } catch (Exception e) {
            return "Couldn't save " + file + ": " + e.getMessage();
        }
    }

    /** Reads a config file, copying the bundled default on first run; on any error uses the defaults. */
    private static JsonObject read(String name, List<String> problems) {
        Path file = dir().resolve(name);
        try {
            // On first run the bundled default is copied to disk, so the file read next is the
            // user's editable copy.
            if (!Files.exists(file)) {
                Files.createDirectories(dir());
                try (InputStream in = defaultStream(name)) {
                    Files.copy(in, file);
                }
            }
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // A document whose top level isn't an object throws here and goes to the defaults
                // path like any unreadable file.
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            problems.add(name + " could not be read (" + e.getMessage() + "), using the built-in defaults");
            // The fallback is the bundled default; the file on disk is left as it is so it can be
            // fixed by hand.
            return readDefault(name);
        }
    }

    private static InputStream defaultStream(String name) {
        // Defaults ship as classpath resources under /alvovik_defaults/, and each name in FILES
        // needs a matching resource.
        InputStream in = AlvovikJsonConfigs.class.getResourceAsStream("/alvovik_defaults/" + name);
        if (in == null) {
            throw new IllegalStateException("missing built-in " + name);
        }
        return in;
    }

    private static JsonObject readDefault(String name) {
        try (Reader reader = new InputStreamReader(defaultStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            Alvovik.LOGGER.error("[Alvovik] Could not read built-in {}", name, e);
            // A missing or broken built-in yields an empty object, so the static initialisers
            // never throw; the parse methods then get an empty root.
            return new JsonObject();
        }
    }

    // ===== Validation =====

    /**
     * Checks everything against the current registries: bad targets and item ids become warnings,
     * returned as a list - unknown modded ids simply fail here until that mod is installed.
     */
    public static List<String> validate(RegistryAccess registries) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<QuestType, List<QuestPools.Entry>> e : pools.pools.entrySet()) {
            for (QuestPools.Entry entry : e.getValue()) {
                // Disabled entries and entries with an empty target aren't checked, so they never
                // produce warnings.
                if (entry.enabled() && !entry.target().isEmpty()
                        && !Targets.exists(e.getKey(), Targets.normalize(entry.target()), registries)) {
                    problems.add("quest_pools.json: " + e.getKey().id + " target '" + entry.target()
                            + "' doesn't exist, it will be skipped");
                }
            }
        }
        for (QuestTier tier : QuestTier.values()) {
            RewardPools.Tier t = rewards.tier(tier);
            if (t == null) {
                continue;
            }
            for (RewardPools.Entry entry : t.items) {
                // A count of 1 is used only to test that the item spec parses; an empty result
                // means invalid.
                if (ItemSpecs.parse(entry.item(), 1, registries).isEmpty()) {
                    problems.add("rewards.json: " + tier.id + " item '" + entry.item() + "' is invalid");
                }
            }
        }
        // mob lists: unknown entity ids become warnings
        List<Map<String, List<String>>> mobTables = List.of(encounters.ambushMobs, encounters.eliteMobs);
        for (Map<String, List<String>> table : mobTables) {
            for (List<String> mobs : table.values()) {
                for (String mob : mobs) {
                    ResourceLocation id = ResourceLocation.tryParse(Targets.normalize(mob));
                    // Entity ids are looked up in the built-in registry instead of the
                    // RegistryAccess passed in; a string that isn't a valid resource location is
                    // also reported.
                    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                        problems.add("encounters.json: mob '" + mob + "' doesn't exist");
                    }
                }
            }
        }
        for (RewardPools.Entry entry : encounters.treasureItems) {
            if (ItemSpecs.parse(entry.item(), 1, registries).isEmpty()) {
                problems.add("encounters.json: treasure item '" + entry.item() + "' is invalid");
            }
        }
        for (var entry : encounters.merchantOffers) {
            if (ItemSpecs.parse(entry.item(), 1, registries).isEmpty()) {
                problems.add("encounters.json: merchant item '" + entry.item() + "' is invalid");
            }
        }
        for (QuestPools.Entry entry : encounters.travelerRequests) {
            if (!Targets.exists(QuestType.HELP_TRAVELER, Targets.normalize(entry.target()), registries)) {
                problems.add("encounters.json: traveller request '" + entry.target() + "' doesn't exist");
            }
        }
        for (CommunityConfig.Entry entry : community.goals) {
            if (!entry.type().validTarget(entry.target(), registries)) {
                problems.add("community_goals.json: " + entry.type().id + " target '" + entry.target()
                        + "' doesn't exist, it will be skipped");
            }
            for (RewardPools.Entry item : entry.items()) {
                if (ItemSpecs.parse(item.item(), 1, registries).isEmpty()) {
                    problems.add("community_goals.json: reward item '" + item.item() + "' is invalid");
                }
            }
        }
        for (GuildConfig.Offer offer : guild.quartermaster()) {
            // Quartermaster items are checked with their configured count, so a count rejected by
            // ItemSpecs is reported as an invalid item.
            if (ItemSpecs.parse(offer.item(), offer.count(), registries).isEmpty()) {
                problems.add("guild.json: quartermaster item '" + offer.item() + "' is invalid");
            }
        }
        // weights are only warned about, never repaired
        if (encounters.weights.values().stream().mapToInt(Integer::intValue).sum() <= 0) {
            problems.add("encounters.json: every encounter weight is 0, so no encounters can happen");
        }
        for (EncounterType type : EncounterType.values()) {
            // Each encounter type without a weight entry is reported separately from the zero-sum
            // check above.
            if (encounters.weights.get(type) == null) {
                problems.add("encounters.json: no weight for " + type.id);
            }
        }
        return problems;
    }
}
