/*
 * Client-side cache of the player state and community goals that the server syncs, kept in static
 * fields and lists that screens read directly. ClientHooks feeds profile packets into update() and
 * community packets into updateCommunity(). Both replace the lists wholesale and need a live
 * connection for registry lookups. Countdowns are stored as the server's value at sync time and
 * are extrapolated from the wall clock on every read, so they keep ticking between packets. The
 * query helpers (deliveries, tracked and the rest) only read the lists and build fresh results
 * each call.
 */
package com.alvovik.client;

import com.alvovik.data.PlayerProfile;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestReward;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestType;
import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** What the server last told us about the player. */
public final class ClientData {

    /**
     * Filled by PlayerProfile.loadQuests in update(); cleared first, so it holds exactly the last
     * synced "active" list.
     */
    public static final List<Quest> ACTIVE = new ArrayList<>();
    public static final List<Quest> DAILY = new ArrayList<>();
    public static long balance;
    public static int renown;
    public static int rank;
    public static int rankFloor;
    /**
     * Starts at -1 but update() falls back to 0 when the key is absent, so after the first sync a
     * missing key reads 0.
     */
    public static int rankNext = -1;
    public static int questsCompleted;
    public static long totalEarned;
    public static int slotsUsed;
    public static int slots = 3;
    public static int streak;
    public static int nextStreak;
    public static boolean bonusClaimed;
    public static long bonusCoins;
    public static int bonusRenown;
    public static long rerollCost;
    public static long wanted;
    /**
     * Seconds until reset as sent by the server; read through resetSecondsLeft() so the elapsed
     * time since syncedAt is subtracted.
     */
    private static long resetSeconds;

    /** When the last profile arrived, to extrapolate the countdowns between syncs. */
    private static long syncedAt;
    /**
     * Set only by update() and reset by clear(), so it tells whether at least one profile has
     * arrived since the last clear.
     */
    public static boolean received;

    /** A community goal as synced from the server. */
    public record Goal(UUID id, Component title, Component objective,
                       int progress, int amount, int mine, boolean rewarded,
                       int helpers, long seconds, long receivedAt, boolean completed,
                       boolean auto, QuestReward reward, List<Helper> top) {

        /**
         * An amount of zero or less counts as finished; otherwise the ratio is capped, e.g. 30 of
         * 120 gives 0.25 and 150 of 120 gives 1.0.
         */
        public float fraction() {
            return amount <= 0 ? 1.0f : Math.min(1.0f, (float) progress / amount);
        }

        /** Seconds remaining, counted down from when this snapshot arrived. */
        public long secondsLeft() {
            // Elapsed time is truncated to whole seconds: 90 seconds received 2.5 s ago gives 88,
            // and the result never drops below zero.
            return Math.max(0L, seconds - (System.currentTimeMillis() - receivedAt) / 1000L);
        }
    }

    public record Helper(String name, int count) {
    }

    public static final List<Goal> COMMUNITY = new ArrayList<>();

    private ClientData() {
    }

    /**
     * Resets only the lists, balance, renown and the received flag; rank, slots, streak and the
     * other fields keep their last values until the next update().
     */
    public static void clear() {
        ACTIVE.clear();
        DAILY.clear();
        COMMUNITY.clear();
        balance = 0;
        renown = 0;
        received = false;
    }

    public static void updateCommunity(CompoundTag data) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection there are no registries to decode rewards and text with, so the
        // previous goals are left untouched.
        if (connection == null) {
            return;
        }
        COMMUNITY.clear();
        COMMUNITY.addAll(readGoals(Tags.list(data, "goals"), connection.registryAccess()));
    }

    public static List<Goal> readGoals(ListTag list, HolderLookup.Provider registries) {
        List<Goal> out = new ArrayList<>();
        // One timestamp for the whole batch, so every goal's secondsLeft() counts down from the
        // same moment.
        long now = System.currentTimeMillis();
        for (Tag tag : list) {
            // Each entry is cast to a compound, so a list of any other tag type throws here.
            CompoundTag goalTag = (CompoundTag) tag;
            List<Helper> top = new ArrayList<>();
            for (Tag helperTag : Tags.list(goalTag, "top")) {
                top.add(new Helper(Tags.str((CompoundTag) helperTag, "name", ""), Tags.integer((CompoundTag) helperTag, "count", 0)));
            }
            out.add(new Goal(
                    Tags.read(goalTag, "id", UUIDUtil.CODEC).orElseThrow(),
                    component(Tags.str(goalTag, "title", ""), registries),
                    component(Tags.str(goalTag, "objective", ""), registries),
                    Tags.integer(goalTag, "progress", 0),
                    Tags.integer(goalTag, "amount", 0),
                    Tags.integer(goalTag, "mine", 0),
                    Tags.bool(goalTag, "rewarded", false),
                    Tags.integer(goalTag, "helpers", 0),
                    Tags.lng(goalTag, "seconds", 0L),
                    now,
                    Tags.bool(goalTag, "completed", false),
                    Tags.bool(goalTag, "auto", false),
                    QuestReward.load(Tags.compound(goalTag, "reward"), registries),
                    top));
        }
        return out;
    }

    /**
     * Any exception, or a null result from Stacks.text, yields an empty component, so a bad title
     * or objective string never stops the goal from loading.
     */
    private static Component component(String json, HolderLookup.Provider registries) {
        try {
            Component text = Stacks.text(registries, json);
            if (text != null) {
                return text;
            }
        } catch (Exception ignored) {
        }
        return Component.empty();
    }

    public static void update(CompoundTag data) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        HolderLookup.Provider registries = connection.registryAccess();
        // Both lists are cleared before loading, so quests missing from the packet disappear
        // instead of lingering.
        ACTIVE.clear();
        DAILY.clear();
        PlayerProfile.loadQuests(Tags.list(data, "active"), ACTIVE, registries);
        PlayerProfile.loadQuests(Tags.list(data, "daily"), DAILY, registries);
        balance = Tags.lng(data, "balance", 0);
        renown = Tags.integer(data, "renown", 0);
        rank = Tags.integer(data, "rank", 0);
        rankFloor = Tags.integer(data, "rankFloor", 0);
        rankNext = Tags.integer(data, "rankNext", 0);
        questsCompleted = Tags.integer(data, "questsCompleted", 0);
        totalEarned = Tags.lng(data, "totalEarned", 0);
        slotsUsed = Tags.integer(data, "slotsUsed", 0);
        slots = Tags.integer(data, "slots", 0);
        streak = Tags.integer(data, "streak", 0);
        nextStreak = Tags.integer(data, "nextStreak", 0);
        bonusClaimed = Tags.bool(data, "bonusClaimed", false);
        bonusCoins = Tags.lng(data, "bonusCoins", 0);
        bonusRenown = Tags.integer(data, "bonusRenown", 0);
        rerollCost = Tags.lng(data, "rerollCost", 0);
        wanted = Tags.lng(data, "wanted", 0);
        resetSeconds = Tags.lng(data, "resetSeconds", 0);
        // The sync time is stamped after all fields are read, and it becomes the base for
        // elapsedTicks() and resetSecondsLeft().
        syncedAt = System.currentTimeMillis();
        received = true;
        // Runs last so the waypoint bridge sees the fully updated lists.
        JourneyMapBridge.sync();
    }

    private static long elapsedTicks() {
        // One tick is 50 ms (20 per second), so 3000 ms since the sync counts as 60 ticks.
        return (System.currentTimeMillis() - syncedAt) / 50;
    }

    /**
     * Returns -1 for quests without a time limit; otherwise, for example, 1200 ticks synced 30 s
     * ago gives 1200 − 600 = 600, floored at zero.
     */
    public static long ticksLeft(Quest q) {
        if (!q.hasTimeLimit()) {
            return -1;
        }
        return Math.max(0, q.ticksLeft - elapsedTicks());
    }

    public static long resetSecondsLeft() {
        return Math.max(0, resetSeconds - (System.currentTimeMillis() - syncedAt) / 1000);
    }

    public static int dailyDone() {
        int n = 0;
        for (Quest q : DAILY) {
            if (q.completed) n++;
        }
        return n;
    }

    /**
     * Unfinished GATHER quests, active ones before dailies, in list order.
     */
    public static List<Quest> deliveries() {
        List<Quest> out = new ArrayList<>();
        for (Quest q : ACTIVE) {
            if (q.type == QuestType.GATHER && !q.completed) {
                out.add(q);
            }
        }
        for (Quest q : DAILY) {
            if (q.type == QuestType.GATHER && !q.completed) {
                out.add(q);
            }
        }
        return out;
    }

    /**
     * True as soon as any unfinished GATHER quest in either list reports isReady().
     */
    public static boolean deliveryReady() {
        for (Quest q : ACTIVE) {
            if (q.type == QuestType.GATHER && !q.completed && q.isReady()) {
                return true;
            }
        }
        for (Quest q : DAILY) {
            if (q.type == QuestType.GATHER && !q.completed && q.isReady()) {
                return true;
            }
        }
        return false;
    }

    /** Tracked quests in display order, at most {@code max} of them: the tracked intro guide
     *  first, then encounter quests, then the other tracked quests, then unfinished tracked dailies. */
    public static List<Quest> tracked(int max) {
        List<Quest> out = new ArrayList<>();
        // The intro guide, first.
        for (Quest q : ACTIVE) {
            if (q.source == QuestSource.INTRO && q.tracked) {
                out.add(q);
            }
        }
        // Then encounter quests, whether tracked or not.
        for (Quest q : ACTIVE) {
            if (q.source == QuestSource.ENCOUNTER) {
                out.add(q);
            }
        }
        // Remaining tracked active quests, skipping the two sources already added above, so no
        // quest appears twice.
        for (Quest q : ACTIVE) {
            if (q.tracked && q.source != QuestSource.ENCOUNTER && q.source != QuestSource.INTRO) {
                out.add(q);
            }
        }
        for (Quest q : DAILY) {
            if (q.tracked && !q.completed) {
                out.add(q);
            }
        }
        // The cut keeps the earliest entries, so with max 3, one intro and two encounter quests,
        // every other tracked quest is dropped; the sublist is a view of a local list.
        return out.size() > max ? out.subList(0, max) : out;
    }
}
