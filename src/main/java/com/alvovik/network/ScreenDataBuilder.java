/*
 * Gathers server state into CompoundTags for the client screens. profile reads one player's
 * PlayerProfile, rank thresholds, daily streak and bonus figures, and the total bounty posted on
 * them. board lists the shared quest offers plus a ranked wanted list, and bank gives balance,
 * history and interest settings. admin walks the quest types, pool entries, reward tiers and
 * community goals from the JSON configs for the editor. Each method reads live data and config
 * values at call time and returns a new tag, keeping no state between calls.
 */
package com.alvovik.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Bank;
import com.alvovik.quest.BountyBoard;
import com.alvovik.quest.CommunityGoals;
import com.alvovik.quest.DailyQuests;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestPools;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.quest.RewardPools;
import com.alvovik.quest.Targets;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Json;
import com.alvovik.util.Stacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the CompoundTag payloads sent to the client. Everything a screen shows
 * is computed fresh on open (plus a profile sync sent with each screen).
 */
public final class ScreenDataBuilder {

    private ScreenDataBuilder() {}

    /** The player's profile, for the journal and live refreshes. */
    public static CompoundTag profile(ServerPlayer player) {
        // The rank is derived once from renown and reused: rankFloor and rankNext are the
        // thresholds of this rank and the one above, which lets the client place renown between
        // them.
        PlayerProfile p = QuestManager.profile(player);
        HolderLookup.Provider registries = player.registryAccess();
        int rank = Ranks.rankFor(p.renown);
        // Computed before the tag so the same streak value feeds both the nextStreak field and the
        // bonus coin amount.
        int nextStreak = DailyQuests.nextStreak(p);
        CompoundTag t = new CompoundTag();
        t.putString("name", p.name);
        t.putLong("balance", p.balance);
        t.putInt("renown", p.renown);
        t.putInt("rank", rank);
        t.putInt("rankFloor", Ranks.threshold(rank));
        t.putInt("rankNext", Ranks.threshold(rank + 1));
        t.putInt("questsCompleted", p.questsCompleted);
        t.putLong("totalEarned", p.totalEarned);
        t.putInt("slotsUsed", QuestManager.usedSlots(p));
        t.putInt("slots", QuestManager.slots(p));
        // Active and daily quests are saved with the player's registry lookup, which saveQuests
        // takes for encoding them.
        t.put("active", PlayerProfile.saveQuests(p.active, registries));
        t.put("daily", PlayerProfile.saveQuests(p.daily, registries));
        // daily streak and its claimable bonus
        t.putInt("streak", p.streak);
        t.putInt("nextStreak", nextStreak);
        t.putBoolean("bonusClaimed", p.dailyBonusClaimed);
        t.putLong("bonusCoins", DailyQuests.bonusCoins(p, nextStreak));
        t.putInt("bonusRenown", AlvovikConfig.DAILY_BONUS_RENOWN.get());
        t.putLong("resetSeconds", DailyQuests.secondsUntilReset());
        t.putLong("rerollCost", AlvovikConfig.DAILY_REROLL_COST.get());
        // Total bounty currently posted on this player.
        t.putLong("wanted", AlvovikData.get(player.level().getServer()).wantedTotal(player.getUUID()));
        return t;
    }

    public static CompoundTag board(ServerPlayer player) {
        // Offers and bounties come from the server-wide AlvovikData, so every player gets the same
        // board contents.
        AlvovikData data = AlvovikData.get(player.level().getServer());
        HolderLookup.Provider registries = player.registryAccess();
        CompoundTag t = new CompoundTag();
        t.put("offers", PlayerProfile.saveQuests(data.board, registries));
        t.putLong("refreshSeconds", BountyBoard.secondsUntilRefresh(player.level().getServer()));
        // The wanted list: each target's total bounty, richest first, top 20.
        List<Map.Entry<UUID, Long>> totals = new ArrayList<>();
        // One row per wanted target, using wantedTotal so each row holds the summed bounty rather
        // than the individual postings.
        for (UUID target : data.wanted.keySet()) {
            totals.add(Map.entry(target, data.wantedTotal(target)));
        }
        // Sorted by total, largest first; for example, totals 50, 300 and 120 become 300, 120, 50.
        totals.sort(Comparator.<Map.Entry<UUID, Long>>comparingLong(e -> e.getValue()).reversed());
        ListTag wanted = new ListTag();
        // The cut to 20 happens before the zero check, so targets whose total is zero or less
        // still take places and fewer than 20 rows may be sent.
        for (var e : totals.subList(0, Math.min(20, totals.size()))) {
            if (e.getValue() <= 0) {
                continue; // nothing left to pay out
            }
            CompoundTag w = new CompoundTag();
            w.putString("name", data.profile(e.getKey()).name);
            w.putLong("total", e.getValue());
            // count is the number of separate bounties on the target, taken from the size of its
            // entry in the wanted map.
            w.putInt("count", data.wanted.get(e.getKey()).size());
            // online is true only when the target is in the server's current player list.
            w.putBoolean("online", player.level().getServer().getPlayerList().getPlayer(e.getKey()) != null);
            wanted.add(w);
        }
        t.put("wanted", wanted);
        t.putBoolean("postingEnabled", AlvovikConfig.PLAYER_POSTED_BOUNTIES.get());
        t.putLong("minBounty", AlvovikConfig.MIN_PLAYER_BOUNTY.get());
        return t;
    }

    public static CompoundTag bank(ServerPlayer player) {
        PlayerProfile p = QuestManager.profile(player);
        CompoundTag t = new CompoundTag();
        t.putLong("balance", p.balance);
        ListTag history = new ListTag();
        // Each stored transaction becomes one tag in list order, carrying its time, amount, reason
        // key and argument.
        for (PlayerProfile.Transaction tx : p.history) {
            CompoundTag h = new CompoundTag();
            h.putLong("time", tx.time());
            h.putLong("amount", tx.amount());
            h.putString("reason", tx.reasonKey());
            h.putString("arg", tx.arg());
            history.add(h);
        }
        t.put("history", history);
        t.putDouble("interestPercent", AlvovikConfig.INTEREST_PERCENT.get());
        t.putLong("maxInterest", AlvovikConfig.MAX_INTEREST.get());
        t.putLong("minBalance", AlvovikConfig.MIN_BALANCE_FOR_INTEREST.get());
        // A preview of what Bank.interestFor gives for the current balance, sent next to the
        // configured percent, cap and minimum balance it is judged against.
        t.putLong("nextInterest", Bank.interestFor(p.balance));
        // Seconds until the real-day reset at which Bank.tick pays interest.
        t.putLong("interestSeconds", DailyQuests.secondsUntilReset());
        // Largest amount a single withdrawal may take.
        t.putLong("maxWithdraw", Bank.MAX_WITHDRAW);
        return t;
    }

    public static CompoundTag admin(ServerPlayer player) {
        HolderLookup.Provider registries = player.registryAccess();
        QuestPools pools = AlvovikJsonConfigs.pools();
        CompoundTag t = new CompoundTag();
        // Tells the client whether the quest pool config may be edited from this screen.
        t.putBoolean("editable", AlvovikJsonConfigs.poolsEditable());
        ListTag types = new ListTag();
        CompoundTag lists = new CompoundTag();
        for (QuestType type : QuestType.values()) {
            // HELP_TRAVELER is left out of the editor entirely: it gets no weight row and no pool
            // list.
            if (type == QuestType.HELP_TRAVELER) {
                continue;
            }
            CompoundTag tt = new CompoundTag();
            tt.putString("id", type.id);
            tt.putInt("weight", pools.configuredWeight(type));
            tt.putBoolean("disabled", pools.disabledTypes.contains(type));
            types.add(tt);
            // Every other type gets a weight row, but only types that use a pool also get an entry
            // list, stored in lists under the type's id.
            if (type.usesPool()) {
                ListTag entries = new ListTag();
                for (QuestPools.Entry e : pools.entries(type)) {
                    CompoundTag et = new CompoundTag();
                    // The raw target is sent as written, while the normalized form drives the
                    // display name and the validity check.
                    String target = Targets.normalize(e.target());
                    et.putString("target", e.target());
                    // The display name travels as component JSON.
                    et.putString("display", Stacks.json(registries,
                            Targets.displayName(type, target, e.name())));
                    et.putInt("min", e.min());
                    et.putInt("max", e.max());
                    et.putDouble("coins", e.coinsEach());
                    et.putInt("weight", e.weight());
                    et.putInt("minRank", e.minRank());
                    et.putBoolean("enabled", e.enabled());
                    et.putBoolean("custom", e.custom());
                    // valid is false when the target normalizes to empty; otherwise Targets.exists
                    // decides it against the server's registries.
                    et.putBoolean("valid", !target.isEmpty()
                            && Targets.exists(type, target, player.level().getServer().registryAccess()));
                    entries.add(et);
                }
                lists.put(type.id, entries);
            }
        }
        t.put("types", types);
        t.put("lists", lists);
        t.putBoolean("encounters", AlvovikConfig.ENCOUNTERS_ENABLED.get());
        t.putBoolean("hunts", AlvovikConfig.PLAYER_KILL_QUESTS.get());
        t.putBoolean("playerBounties", AlvovikConfig.PLAYER_POSTED_BOUNTIES.get());
        // Counts the pinned quests on the shared board.
        t.putInt("special", (int) AlvovikData.get(player.level().getServer()).board.stream()
                .filter(q -> q.pinned).count());
        t.putInt("maxRank", Ranks.maxRank());
        t.put("rewards", rewards(player));
        // Community goals editor: the current goals plus the config switches.
        CompoundTag community = new CompoundTag();
        community.putBoolean("weekly", AlvovikJsonConfigs.community().enabled);
        community.putBoolean("editable", AlvovikJsonConfigs.communityEditable());
        community.put("goals", CommunityGoals.clientList(player));
        t.put("community", community);
        return t;
    }

    private static CompoundTag rewards(ServerPlayer player) {
        HolderLookup.Provider registries = player.registryAccess();
        CompoundTag out = new CompoundTag();
        out.putBoolean("editable", AlvovikJsonConfigs.rewardsEditable());
        // Numeric tier settings come from the parsed RewardPools, but item rows are read from the
        // raw JSON so each row keeps its position in the file's items array.
        JsonObject root = AlvovikJsonConfigs.rewardsRoot();
        for (QuestTier tier : QuestTier.values()) {
            RewardPools.Tier parsed = AlvovikJsonConfigs.rewards().tier(tier);
            CompoundTag t = new CompoundTag();
            // A tier missing from the parsed rewards still gets a tag, just without the
            // coinMultiplier, itemChance, xp and renown fields.
            if (parsed != null) {
                t.putDouble("coinMultiplier", parsed.coinMultiplier);
                t.putDouble("itemChance", parsed.itemChance);
                t.putInt("xp", parsed.xp);
                t.putInt("renown", parsed.renown);
            }
            ListTag items = new ListTag();
            JsonArray raw = Json.arr(Json.obj(root, tier.id), "items");
            // Elements that are not objects are skipped, but i still advances, so index always
            // matches the element's position in the raw array.
            for (int i = 0; i < raw.size(); i++) {
                if (!raw.get(i).isJsonObject()) {
                    continue;
                }
                RewardPools.Entry e = RewardPools.Entry.parse(raw.get(i).getAsJsonObject());
                CompoundTag it = new CompoundTag();
                it.putInt("index", i);
                it.putString("item", e.item());
                // A preview stack is attached only when ItemSpecs.problem finds nothing and
                // parsing yields a stack; otherwise the row carries just the item string.
                if (ItemSpecs.problem(e.item(), registries) == null) {
                    ItemSpecs.parse(e.item(), 1, registries).ifPresent(stack -> it.put("stack", Stacks.save(registries, stack)));
                }
                it.putInt("min", e.min());
                it.putInt("max", e.max());
                it.putInt("weight", e.weight());
                it.putInt("enchant", e.enchantLevel());
                items.add(it);
            }
            t.put("items", items);
            out.put(tier.id, t);
        }
        return out;
    }

}
