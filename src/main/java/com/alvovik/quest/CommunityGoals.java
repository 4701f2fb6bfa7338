/*
 * Runs the server-wide goals kept in AlvovikData.communityGoals. Gameplay hooks call progress,
 * which adds each player's capped share, announces quarter milestones, and on reaching the goal
 * calls complete. complete pays helpers at once if they are online, or queues a copy of the reward
 * on their profile for onLogin. tick expires ended goals every fifth second and starts a pooled
 * goal through generate and start when no auto goal exists. A static dirty flag, set by every
 * change, makes the next tick resend the goal list to all online players.
 */
package com.alvovik.quest;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Coins;
import com.alvovik.graph.GraphTriggers;
import com.alvovik.network.Payloads;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;
import com.alvovik.util.WeightedPicker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The community goal board: server-wide goals (manual or auto-started), how
 * players feed them, and the automatic start of a new pooled goal whenever
 * no auto goal is running.
 */
public final class CommunityGoals {

    private CommunityGoals() {
    }

    /**
     * Used only by activePlayers as the look-back window for lastSeen.
     */
    private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /**
     * The flag is static, not stored per server, so reset clears it for a fresh start.
     */
    private static boolean dirty;

    public static void reset() {
        dirty = false;
    }

    public static void markDirty() {
        dirty = true;
    }

    /** Contribute to matching active goals by this action. */
    public static void progress(ServerPlayer player, GoalType type, Predicate<String> matches, int amount) {
        // Creative and spectator players never count, and a zero or negative amount does nothing.
        if (amount <= 0 || player.isCreative() || player.isSpectator()) {
            return;
        }
        AlvovikData data = AlvovikData.get(player.level().getServer());
        long today = DailyQuests.today();
        // The loop runs over a snapshot, so changes to communityGoals made while completing a goal
        // do not disturb it.
        for (CommunityGoal g : new ArrayList<>(data.communityGoals)) {
            // The ended test matches the test in tick, so a goal that is past its day but not yet
            // removed already takes no progress.
            if (g.type != type || g.completed || today >= g.endsDay || !matches.test(g.target)) {
                continue;
            }
            // The share is capped at what remains. With amount 100, progress 95 and an action
            // worth 10, only 5 is added and only 5 is credited to the player.
            int add = Math.min(amount, g.amount - g.progress);
            if (add <= 0) {
                continue;
            }
            g.progress += add;
            g.contributions.merge(player.getUUID(), add, Integer::sum);
            dirty = true;
            player.displayClientMessage(Component.translatable("alvovik.goal.progress",
                    g.title().withStyle(ChatFormatting.GOLD),
                    g.progress + "/" + g.amount), true);
            // Completion is checked first; announceMilestone also ignores quarter 4, so the 100%
            // case is only announced by complete.
            if (g.progress >= g.amount) {
                complete(player.level().getServer(), g);
            } else {
                announceMilestone(player.level().getServer(), g);
            }
        }
    }

    /** Broadcast the 25/50/75% milestones to everyone on the server. */
    private static void announceMilestone(MinecraftServer server, CommunityGoal g) {
        // The product is done in long so 4 * progress cannot overflow. For progress 60 of 100, 240
        // / 100 gives quarter 2, which is announced as 50%. A single big jump from 20% to 80%
        // announces only 75%.
        int quarter = (int) (4L * g.progress / g.amount);
        if (quarter <= g.milestones || quarter >= 4) {
            return;
        }
        g.milestones = quarter;
        broadcast(server, Component.translatable("alvovik.goal.milestone",
                g.title(), quarter * 25, g.objective()).withStyle(ChatFormatting.AQUA));
    }

    private static void complete(MinecraftServer server, CommunityGoal g) {
        // Setting milestones to 4 stops any later quarter announcements for this goal.
        g.completed = true;
        g.milestones = 4;
        AlvovikData data = AlvovikData.get(server);
        List<UUID> helpers = new ArrayList<>();
        for (UUID id : g.contributions.keySet()) {
            // Only contributors who meet the goal's own threshold count as helpers and are named
            // in the completion count.
            if (g.rewards(id)) {
                helpers.add(id);
            }
        }
        broadcast(server, Component.translatable("alvovik.goal.completed",
                g.title(), helpers.size(), g.reward.describe()).withStyle(ChatFormatting.GOLD));
        for (UUID id : helpers) {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) {
                // Online helpers are paid straight from g.reward; deliver copies each stack, so
                // the shared reward stays intact for the next helper.
                deliver(online, g.title(), g.reward);
            } else {
                // Offline helpers receive it on their next login.
                data.profile(id).pendingRewards
                        .add(new PlayerProfile.PendingReward(g.title(), copy(g.reward, server.registryAccess())));
            }
        }
        dirty = true;
        // The helper list passed on contains only the rewarded players, not everyone who
        // contributed.
        GraphTriggers.goalReached(server, g.title(), helpers);
    }

    // Deep copy through NBT so the pending reward doesn't share item stacks.
    private static QuestReward copy(QuestReward reward, HolderLookup.Provider registries) {
        // A save-and-load round trip gives each queued reward its own item stacks, apart from the
        // goal's reward.
        return QuestReward.load(reward.save(registries), registries);
    }

    public static void deliver(ServerPlayer player, Component title, QuestReward reward) {
        // Coins also add to totalEarned, but item rewards and xp do not.
        PlayerProfile profile = QuestManager.profile(player);
        if (reward.coins > 0) {
            Coins.give(player, reward.coins);
            profile.totalEarned += reward.coins;
        }
        for (ItemStack stack : reward.items) {
            player.getInventory().placeItemBackInInventory(stack.copy());
        }
        if (reward.xp > 0) {
            player.giveExperiencePoints(reward.xp);
        }
        // The rank is read before renown is added, so announceRankUp can compare the old and new
        // rank.
        int rankBefore = QuestManager.rank(profile);
        profile.renown += reward.renown;
        player.sendSystemMessage(Component.translatable("alvovik.goal.rewarded",
                title.copy().withStyle(ChatFormatting.GOLD), reward.describe()).withStyle(ChatFormatting.GREEN));
        player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.2f);
        QuestManager.announceRankUp(player, rankBefore, QuestManager.rank(profile));
        QuestManager.sync(player);
    }

    /** On login: deliver community rewards that were earned while away. */
    public static void onLogin(ServerPlayer player) {
        PlayerProfile profile = QuestManager.profile(player);
        // The list is copied and cleared before delivery, so each queued reward is handed out
        // once.
        List<PlayerProfile.PendingReward> pending = new ArrayList<>(profile.pendingRewards);
        profile.pendingRewards.clear();
        for (PlayerProfile.PendingReward r : pending) {
            deliver(player, r.title(), r.reward());
        }
        sync(player);
    }

    /** Periodic maintenance: expire ended goals, auto-start a pooled one, re-sync views. */
    public static void tick(MinecraftServer server, long second) {
        // Goal upkeep runs only on seconds divisible by 5. The resync below still runs on every
        // call whenever dirty is set.
        if (second % 5 == 0) {
            AlvovikData data = AlvovikData.get(server);
            long today = DailyQuests.today();
            Iterator<CommunityGoal> it = data.communityGoals.iterator();
            while (it.hasNext()) {
                CommunityGoal g = it.next();
                // A goal ends on the first day where today reaches endsDay, whether or not it was
                // completed.
                if (today < g.endsDay) {
                    continue;
                }
                it.remove();
                dirty = true;
                // Completed goals leave quietly; only unfinished ones get a failure broadcast with
                // their final progress.
                if (!g.completed) {
                    broadcast(server, Component.translatable("alvovik.goal.failed",
                            g.title(), g.progress, g.amount).withStyle(ChatFormatting.GRAY));
                }
            }
            CommunityConfig config = AlvovikJsonConfigs.community();
            // A new auto goal starts only when none is running, so expiring the old one above is
            // what lets the next one begin on the same tick.
            if (config.enabled && data.communityGoals.stream().noneMatch(goal -> goal.auto)) {
                CommunityGoal g = generate(server, config, server.overworld().getRandom());
                if (g != null) {
                    start(server, g);
                }
            }
        }
        if (dirty) {
            // The flag is cleared before sending, so changes made during the sync are picked up on
            // the next tick.
            dirty = false;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                sync(p);
            }
        }
    }

    // ---- Creation --------------------------------------------------------

    /**
     * Roll a goal from the config pool (weighted). The threshold is
     * {@code random-between(min, max) + per_player x active_players}, rounded
     * to a nice number.
     */
    @Nullable
    public static CommunityGoal generate(MinecraftServer server, CommunityConfig config, RandomSource random) {
        RegistryAccess registries = server.registryAccess();
        List<CommunityConfig.Entry> candidates = new ArrayList<>();
        for (CommunityConfig.Entry e : config.goals) {
            // Entries with zero weight or a target the type rejects are left out; if none remain,
            // the picker has nothing to choose and null comes back.
            if (e.weight() > 0 && e.type().validTarget(e.target(), registries)) {
                candidates.add(e);
            }
        }
        CommunityConfig.Entry e = WeightedPicker.pick(candidates, CommunityConfig.Entry::weight, random);
        if (e == null) {
            return null;
        }
        // Example: min 100, max 200 rolls 150, and per_player 20 with 3 active players adds 60.
        // That makes 210, which nice keeps at 210 (step 10).
        int amount = WeightedPicker.between(random, e.min(), e.max()) + e.perPlayer() * activePlayers(server);
        CommunityGoal g = create(e.type(), e.target(), e.title(), nice(amount), config.lengthDays);
        g.auto = true;
        // Only coins are scaled by the configured multiplier and rounded; renown and xp are taken
        // as configured.
        g.reward.coins = Math.round(e.coins() * AlvovikConfig.REWARD_MULTIPLIER.get());
        g.reward.renown = e.renown();
        g.reward.xp = e.xp();
        for (RewardPools.Entry item : e.items()) {
            // Each item entry is rolled on its own and may add nothing.
            item.roll(random, registries).ifPresent(g.reward.items::add);
        }
        return g;
    }

    /**
     * minContribution is fixed from the current config when the goal is created, so later config
     * edits do not change running goals.
     */
    public static CommunityGoal create(GoalType type, String target, String title, int amount, int days) {
        CommunityGoal g = new CommunityGoal();
        g.type = type;
        g.target = target;
        g.targetName = type.targetName(target);
        g.title = title == null ? "" : title.trim();
        g.amount = Math.max(1, amount);
        // A length of 0 or less becomes 1 day, so a new goal always has at least one day to run.
        g.endsDay = DailyQuests.today() + Math.max(1, days);
        g.minContribution = AlvovikJsonConfigs.community().minContributionFor(g.amount);
        return g;
    }

    public static void start(MinecraftServer server, CommunityGoal g) {
        AlvovikData.get(server).communityGoals.add(g);
        broadcast(server, Component.translatable("alvovik.goal.started",
                g.title(), g.objective(), g.reward.describe()).withStyle(ChatFormatting.GOLD));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.playSound(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 1.2f);
        }
        dirty = true;
    }

    /**
     * Drop any current auto goal and roll a fresh one. Returns the new goal,
     * or null when the pool has no valid entries.
     */
    @Nullable
    public static CommunityGoal newWeekly(MinecraftServer server) {
        AlvovikData data = AlvovikData.get(server);
        // Manual goals stay; only goals marked auto are replaced.
        data.communityGoals.removeIf(g -> g.auto); // replaces the current auto goal
        dirty = true;
        CommunityGoal g = generate(server, AlvovikJsonConfigs.community(), server.overworld().getRandom());
        if (g != null) {
            start(server, g);
        }
        return g;
    }

    public static boolean end(MinecraftServer server, UUID id) {
        boolean removed = AlvovikData.get(server).communityGoals.removeIf(g -> g.id.equals(id));
        if (removed) {
            dirty = true;
        }
        return removed;
    }

    /** Players active in the last week — the basis of the community size scaling. */
    private static int activePlayers(MinecraftServer server) {
        long since = System.currentTimeMillis() - WEEK_MILLIS;
        int n = 0;
        for (PlayerProfile p : AlvovikData.get(server).profiles()) {
            if (p.lastSeen >= since) {
                n++;
            }
        }
        // The result is at least 1, and never less than the number of players online now, even if
        // their lastSeen is older than a week.
        return Math.max(Math.max(1, n), server.getPlayerList().getPlayerCount());
    }

    /** Round to a friendly number (nearest multiple of 1/5/10/50 by magnitude), at least one step. */
    static int nice(int n) {
        // Example: 1234 uses step 50, and 24.68 rounds to 25, giving 1250. An input of 0 or less
        // comes out as one step, here 1.
        int step = n >= 1000 ? 50 : n >= 100 ? 10 : n >= 20 ? 5 : 1;
        return Math.max(step, Math.round((float) n / step) * step);
    }

    private static void broadcast(MinecraftServer server, Component message) {
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    // ---- Sync ------------------------------------------------------------

    public static ListTag clientList(ServerPlayer player) {
        AlvovikData data = AlvovikData.get(player.level().getServer());
        HolderLookup.Provider registries = player.registryAccess();
        ListTag list = new ListTag();
        for (CommunityGoal g : data.communityGoals) {
            CompoundTag t = new CompoundTag();
            Tags.store(t, "id", UUIDUtil.CODEC, g.id);
            t.putString("title", Stacks.json(registries, g.title()));
            t.putString("objective", Stacks.json(registries, g.objective()));
            t.putInt("progress", g.progress);
            t.putInt("amount", g.amount);
            t.putInt("mine", g.contribution(player.getUUID()));
            // Only completed goals report rewarded; before completion this stays false even for
            // players over the threshold.
            t.putBoolean("rewarded", g.completed && g.rewards(player.getUUID()));
            // This counts everyone with any contribution, including those below the reward
            // threshold.
            t.putInt("helpers", g.contributions.size());
            t.putLong("seconds", DailyQuests.secondsUntilDay(g.endsDay));
            t.putBoolean("completed", g.completed);
            t.putBoolean("auto", g.auto);
            t.put("reward", g.reward.save(registries));
            ListTag top = new ListTag();
            // Sorting by contribution in descending order and keeping three gives the
            // top-contributors list; names come from each player's stored profile.
            g.contributions.entrySet().stream()
                    .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                    .limit(3)
                    .forEach(e -> {
                        CompoundTag c = new CompoundTag();
                        c.putString("name", data.profile(e.getKey()).name);
                        c.putInt("count", e.getValue());
                        top.add(c);
                    });
            t.put("top", top);
            list.add(t);
        }
        return list;
    }

    public static void sync(ServerPlayer player) {
        CompoundTag t = new CompoundTag();
        t.put("goals", clientList(player));
        // The whole goal list is sent as community screen data; BlockPos.ZERO is passed because
        // this screen is not tied to a block.
        AlvovikNetwork.send(player, new Payloads.ScreenData(AlvovikNetwork.SCREEN_COMMUNITY, BlockPos.ZERO, false, t));
    }
}
