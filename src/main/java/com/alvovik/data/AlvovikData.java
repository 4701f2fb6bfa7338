/*
 * Holds the mod's server-wide state as one SavedData record kept in the overworld: player profiles
 * keyed by UUID, the shared quest board and its refresh time, quests taken from the board,
 * bounties posted on players, community goals, and sets of village and board positions. get
 * fetches or creates the single instance, and callers then read and change its public collections
 * directly. save flattens everything into one CompoundTag, and load rebuilds a fresh instance from
 * it, with profile and quest records handed to PlayerProfile.
 */
package com.alvovik.data;

import com.alvovik.quest.CommunityGoal;
import com.alvovik.quest.Quest;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide guild state: profiles, the board, posted bounties. */
public class AlvovikData extends SavedData {
    /**
     * Pairs the empty constructor for new worlds with load for existing data; the null third
     * argument means no data-fixer type is applied when the stored tag is read.
     */
    public static final SavedData.Factory<AlvovikData> FACTORY =
            new SavedData.Factory<>(AlvovikData::new, AlvovikData::load, null);

    /**
     * Private so that new entries only appear through profile(), which creates a profile on first
     * lookup.
     */
    private final Map<UUID, PlayerProfile> profiles = new HashMap<>();
    public final List<Quest> board = new ArrayList<>();
    public long nextBoardRefresh;
    /** Quests taken from the board, keyed by quest id. */
    public final Map<UUID, Quest> takenOffers = new HashMap<>();

    /** Player-posted bounties: target -> bounties. */
    public final Map<UUID, List<PlayerBounty>> wanted = new HashMap<>();

    /** Open community goals. */
    public final List<CommunityGoal> communityGoals = new ArrayList<>();

    /** Villages that already received their guild notice board. */
    public final Set<Long> villageBoards = new HashSet<>();

    /** Packed positions of placed quest boards. */
    public final List<Long> questBoardPositions = new ArrayList<>();

    /** Villages whose guild setup is still pending. */
    public final Set<Long> pendingGuilds = new LinkedHashSet<>();

    public static AlvovikData get(MinecraftServer server) {
        // Stored once per server in the overworld's data storage under "alvovik", whichever
        // dimension the caller is in.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "alvovik");
    }

    /**
     * Creates and stores a blank profile for an unknown UUID, so every call returns a live profile
     * that will be saved; use existingProfile to look without creating one.
     */
    public PlayerProfile profile(UUID uuid) {
        return profiles.computeIfAbsent(uuid, PlayerProfile::new);
    }

    public Optional<PlayerProfile> existingProfile(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }

    public Iterable<PlayerProfile> profiles() {
        return profiles.values();
    }

    /**
     * Matching ignores case under the root locale, so "Steve" finds a profile stored as "steve".
     * Profiles sit in a HashMap, so if two share a name, which one is returned is not defined.
     */
    public Optional<PlayerProfile> findByName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return profiles.values().stream()
                .filter(p -> p.name.toLowerCase(Locale.ROOT).equals(lower)).findFirst();
    }

    /**
     * The contains check keeps the list free of duplicates, so placing a board twice at the same
     * spot records it once. The check is a linear scan of the list.
     */
    public void rememberBoard(BlockPos pos) {
        long packed = pos.asLong();
        if (!questBoardPositions.contains(packed)) questBoardPositions.add(packed);
    }

    public void forgetBoard(BlockPos pos) {
        // Boxing with Long.valueOf selects List.remove(Object) instead of remove(int index); a raw
        // long would be read as an index and remove the wrong entry or throw.
        questBoardPositions.remove(Long.valueOf(pos.asLong()));
    }

    public long wantedTotal(UUID target) {
        // Sums all bounty amounts posted on the target; a target with no entry gives 0.
        return wanted.getOrDefault(target, List.of()).stream().mapToLong(PlayerBounty::amount).sum();
    }

    /**
     * Reporting dirty unconditionally makes each save pass write this data, so callers never need
     * to call setDirty after changing the public fields.
     */
    @Override
    public boolean isDirty() {
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (PlayerProfile p : profiles.values()) list.add(p.save(registries));
        tag.put("profiles", list);
        tag.put("board", PlayerProfile.saveQuests(board, registries));
        tag.putLong("nextBoardRefresh", nextBoardRefresh);
        ListTag wantedList = new ListTag();
        // Bounties are flattened into one list, and each entry carries its own target UUID so load
        // can group them again by target.
        wanted.forEach((target, bounties) -> {
            for (PlayerBounty b : bounties) wantedList.add(b.save(target));
        });
        tag.put("wanted", wantedList);
        if (!takenOffers.isEmpty()) {
            // Only the quests are written. Their map keys are rebuilt from each quest's id on
            // load.
            tag.put("takenOffers", PlayerProfile.saveQuests(new ArrayList<>(takenOffers.values()), registries));
        }
        ListTag goals = new ListTag();
        for (CommunityGoal g : communityGoals) goals.add(g.save(registries));
        tag.put("communityGoals", goals);
        // Optional arrays are left out when empty. On load, getLongArray returns an empty array
        // for a missing key, so the collections come back empty.
        if (!villageBoards.isEmpty()) {
            long[] ids = new long[villageBoards.size()];
            int i = 0;
            for (long id : villageBoards) ids[i++] = id;
            tag.putLongArray("villageBoards", ids);
        }
        if (!questBoardPositions.isEmpty()) {
            tag.putLongArray("questBoardPos", questBoardPositions.stream().mapToLong(Long::longValue).toArray());
        }
        if (!pendingGuilds.isEmpty()) {
            // Written in the LinkedHashSet's insertion order and read back in the same order, so
            // the order of pending villages survives a restart.
            tag.putLongArray("pendingGuilds", pendingGuilds.stream().mapToLong(Long::longValue).toArray());
        }
        return tag;
    }

    public static AlvovikData load(CompoundTag tag, HolderLookup.Provider registries) {
        AlvovikData data = new AlvovikData();
        for (Tag t : Tags.list(tag, "profiles")) {
            PlayerProfile p = PlayerProfile.load((CompoundTag) t, registries);
            data.profiles.put(p.uuid, p);
        }
        PlayerProfile.loadQuests(Tags.list(tag, "board"), data.board, registries);
        data.nextBoardRefresh = Tags.lng(tag, "nextBoardRefresh", 0);
        for (Tag t : Tags.list(tag, "wanted")) {
            CompoundTag c = (CompoundTag) t;
            // A bounty entry without a readable target UUID throws here and stops the whole load.
            data.wanted.computeIfAbsent(Tags.read(c, "target", UUIDUtil.CODEC).orElseThrow(), k -> new ArrayList<>())
                    .add(PlayerBounty.load(c));
        }
        List<Quest> taken = new ArrayList<>();
        PlayerProfile.loadQuests(Tags.list(tag, "takenOffers"), taken, registries);
        for (Quest q : taken) data.takenOffers.put(q.id, q);
        for (Tag t : Tags.list(tag, "communityGoals")) {
            CommunityGoal g = CommunityGoal.load((CompoundTag) t, registries);
            // Goals that load as null are skipped instead of being stored.
            if (g != null) data.communityGoals.add(g);
        }
        for (long id : tag.getLongArray("villageBoards")) data.villageBoards.add(id);
        for (long id : tag.getLongArray("questBoardPos")) data.questBoardPositions.add(id);
        for (long id : tag.getLongArray("pendingGuilds")) data.pendingGuilds.add(id);
        return data;
    }

    public record PlayerBounty(UUID poster, String posterName, long amount, long createdAt) {
        CompoundTag save(UUID target) {
            CompoundTag tag = new CompoundTag();
            Tags.store(tag, "target", UUIDUtil.CODEC, target);
            Tags.store(tag, "poster", UUIDUtil.CODEC, poster);
            tag.putString("posterName", posterName);
            tag.putLong("amount", amount);
            tag.putLong("createdAt", createdAt);
            return tag;
        }

        static PlayerBounty load(CompoundTag tag) {
            // The poster UUID is required and throws if missing; the other fields fall back to an
            // empty name or to 0.
            return new PlayerBounty(Tags.read(tag, "poster", UUIDUtil.CODEC).orElseThrow(),
                    Tags.str(tag, "posterName", ""), Tags.lng(tag, "amount", 0), Tags.lng(tag, "createdAt", 0));
        }
    }
}
