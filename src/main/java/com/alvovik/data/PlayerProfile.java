/*
 * Stores one player's guild state: purse balance and a short transaction history, daily-limit
 * bookkeeping, renown and quest counters, active and daily quests, rewards not yet paid out, and
 * an optional Twitch link. Day fields use Long.MIN_VALUE to mean "never happened", and save or
 * load handle that marker so it survives a round trip. The static saveQuests and loadQuests
 * helpers are shared with AlvovikData for the board and the taken-offer lists.
 */
package com.alvovik.data;

import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestReward;
import com.alvovik.twitch.TwitchLink;
import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Everything a player has with the guild: purse, quests and the bookkeeping for daily limits. */
public class PlayerProfile {
    public final UUID uuid;
    public String name = "";

    public boolean initialized;
    public boolean introBoard;
    /**
     * These intro positions are neither written by save nor read by load, so they last only until
     * the server stops.
     */
    @Nullable public BlockPos introVillage;
    @Nullable public BlockPos introVillageFrom;
    public long balance;
    public final Deque<Transaction> history = new ArrayDeque<>();

    // daily interest, tracked per day
    public long interestDay = Long.MIN_VALUE;

    // hunt payouts, counted per day
    public long mobCoinsToday;
    /**
     * Long.MIN_VALUE marks that no hunt payout has been counted yet; mobCoinsToday only has
     * meaning together with this day.
     */
    public long mobCoinDay = Long.MIN_VALUE;

    public final List<Long> recentLeads = new ArrayList<>();

    public int renown;
    public int questsCompleted;
    public long totalEarned;

    public final List<Quest> active = new ArrayList<>();
    public final List<Quest> daily = new ArrayList<>();
    public long dailyDay = Long.MIN_VALUE;
    public boolean dailyBonusClaimed;
    public int streak;
    public long lastFullDailyDay = Long.MIN_VALUE;
    public long huntCooldownUntil;
    public long lastSeen;

    public final List<PendingReward> pendingRewards = new ArrayList<>();

    /** Linked Twitch account, if any. */
    @Nullable
    public TwitchLink twitch;
    /** Whether Twitch effects apply to this player. */
    public boolean twitchEffects = true;

    /**
     * Upper bound on history entries; log trims down to this after each insert.
     */
    public static final int HISTORY_SIZE = 20;

    public PlayerProfile(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * New entries go to the front, so history runs newest first. Once a 21st entry is added, the
     * oldest one at the back is dropped, leaving 20.
     */
    public void log(long amount, String reasonKey, String arg) {
        history.addFirst(new Transaction(System.currentTimeMillis(), amount, reasonKey, arg));
        while (history.size() > HISTORY_SIZE) history.removeLast();
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        Tags.store(tag, "uuid", UUIDUtil.CODEC, uuid);
        tag.putString("name", name);
        tag.putBoolean("initialized", initialized);
        tag.putBoolean("introBoard", introBoard);
        tag.putLong("balance", balance);
        ListTag hist = new ListTag();
        // Written front to back, newest first. load appends in that same order, so the order is
        // kept.
        for (Transaction t : history) hist.add(t.save());
        tag.put("history", hist);
        // Left out while still at the sentinel, so on load the missing key leaves interestDay at
        // Long.MIN_VALUE.
        if (interestDay != Long.MIN_VALUE) tag.putLong("interestDay", interestDay);
        if (mobCoinDay != Long.MIN_VALUE) {
            tag.putLong("mobCoinDay", mobCoinDay);
            // The count is only stored alongside its day, so a profile with no counted day never
            // stores a stray count.
            tag.putLong("mobCoinsToday", mobCoinsToday);
        }
        if (!recentLeads.isEmpty()) {
            tag.putLongArray("recentLeads", recentLeads.stream().mapToLong(Long::longValue).toArray());
        }
        tag.putInt("renown", renown);
        tag.putInt("questsCompleted", questsCompleted);
        tag.putLong("totalEarned", totalEarned);
        tag.put("active", saveQuests(active, registries));
        tag.put("daily", saveQuests(daily, registries));
        // Unlike interestDay, the day fields are always written, even at Long.MIN_VALUE. load
        // still checks for the key so that older tags without it keep the sentinel.
        tag.putLong("dailyDay", dailyDay);
        tag.putBoolean("dailyBonusClaimed", dailyBonusClaimed);
        tag.putInt("streak", streak);
        tag.putLong("lastFullDailyDay", lastFullDailyDay);
        tag.putLong("huntCooldownUntil", huntCooldownUntil);
        tag.putLong("lastSeen", lastSeen);
        if (!pendingRewards.isEmpty()) {
            ListTag pending = new ListTag();
            for (PendingReward r : pendingRewards) pending.add(r.save(registries));
            tag.put("pendingRewards", pending);
        }
        if (twitch != null) tag.put("twitch", twitch.save());
        tag.putBoolean("twitchEffects", twitchEffects);
        return tag;
    }

    public static PlayerProfile load(CompoundTag tag, HolderLookup.Provider registries) {
        // A profile with no readable uuid throws here, and that stops the AlvovikData load that
        // called it.
        PlayerProfile p = new PlayerProfile(Tags.read(tag, "uuid", UUIDUtil.CODEC).orElseThrow());
        p.name = Tags.str(tag, "name", "");
        p.initialized = Tags.bool(tag, "initialized", false);
        p.introBoard = Tags.bool(tag, "introBoard", false);
        p.balance = Tags.lng(tag, "balance", 0);
        for (Tag t : Tags.list(tag, "history")) p.history.addLast(Transaction.load((CompoundTag) t));
        if (tag.contains("interestDay")) p.interestDay = Tags.lng(tag, "interestDay", 0);
        if (tag.contains("mobCoinDay")) {
            p.mobCoinDay = Tags.lng(tag, "mobCoinDay", 0);
            p.mobCoinsToday = Tags.lng(tag, "mobCoinsToday", 0);
        }
        for (long pos : tag.getLongArray("recentLeads")) p.recentLeads.add(pos);
        p.renown = Tags.integer(tag, "renown", 0);
        p.questsCompleted = Tags.integer(tag, "questsCompleted", 0);
        p.totalEarned = Tags.lng(tag, "totalEarned", 0);
        loadQuests(Tags.list(tag, "active"), p.active, registries);
        loadQuests(Tags.list(tag, "daily"), p.daily, registries);
        p.dailyDay = tag.contains("dailyDay") ? Tags.lng(tag, "dailyDay", 0) : Long.MIN_VALUE;
        p.dailyBonusClaimed = Tags.bool(tag, "dailyBonusClaimed", false);
        p.streak = Tags.integer(tag, "streak", 0);
        p.lastFullDailyDay = tag.contains("lastFullDailyDay") ? Tags.lng(tag, "lastFullDailyDay", 0) : Long.MIN_VALUE;
        p.huntCooldownUntil = Tags.lng(tag, "huntCooldownUntil", 0);
        p.lastSeen = Tags.lng(tag, "lastSeen", 0);
        for (Tag t : Tags.list(tag, "pendingRewards")) p.pendingRewards.add(PendingReward.load((CompoundTag) t, registries));
        // The link is only loaded when the key holds a compound tag, so a missing or wrongly typed
        // entry leaves twitch null.
        if (tag.get("twitch") instanceof CompoundTag) p.twitch = TwitchLink.load(Tags.compound(tag, "twitch"));
        // A missing key means true, so profiles saved before this flag existed keep Twitch effects
        // on; only a stored false turns them off.
        p.twitchEffects = !tag.contains("twitchEffects") || Tags.bool(tag, "twitchEffects", false);
        return p;
    }

    public static ListTag saveQuests(List<Quest> quests, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Quest q : quests) list.add(q.save(registries));
        return list;
    }

    /**
     * Appends to the caller's list instead of replacing it. Quests that load as null are dropped,
     * so the list can end up shorter than the tag list.
     */
    public static void loadQuests(ListTag list, List<Quest> out, HolderLookup.Provider registries) {
        for (Tag t : list) {
            Quest q = Quest.load((CompoundTag) t, registries);
            if (q != null) out.add(q);
        }
    }

    public record Transaction(long time, long amount, String reasonKey, String arg) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("time", time);
            tag.putLong("amount", amount);
            tag.putString("reason", reasonKey);
            tag.putString("arg", arg);
            return tag;
        }

        public static Transaction load(CompoundTag tag) {
            // Each missing field falls back to 0 or an empty string, so a damaged entry still
            // loads.
            return new Transaction(Tags.lng(tag, "time", 0), Tags.lng(tag, "amount", 0),
                    Tags.str(tag, "reason", ""), Tags.str(tag, "arg", ""));
        }
    }

    /** A reward not yet handed out, with the title it is shown under. */
    public record PendingReward(Component title, QuestReward reward) {
        CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            // The title is stored as a JSON text string produced with the registries, so
            // components that refer to registry content can be rebuilt on load.
            tag.putString("title", Stacks.json(registries, title));
            tag.put("reward", reward.save(registries));
            return tag;
        }

        static PendingReward load(CompoundTag tag, HolderLookup.Provider registries) {
            // If parsing throws or returns null, the reward is kept and shown under the generic
            // goal title instead of being lost.
            Component title = null;
            try {
                title = Stacks.text(registries, Tags.str(tag, "title", ""));
            } catch (Exception ignored) {
            }
            return new PendingReward(title != null ? title : Component.translatable("alvovik.goal.title"),
                    QuestReward.load(Tags.compound(tag, "reward"), registries));
        }
    }
}
