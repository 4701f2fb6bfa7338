/*
 * Keeps each player's set of daily quests keyed to a game day that begins at a configured reset
 * hour rather than at midnight. ensure rolls a new set when the stored day differs from today and
 * clears the streak if a day was missed; checkBonus pays coins and renown once every daily in the
 * set is complete, using nextStreak and bonusCoins; reroll swaps an unfinished daily for a new one
 * of the same tier after charging a fee. All state lives on the PlayerProfile fields daily,
 * dailyDay, lastFullDailyDay, streak and dailyBonusClaimed, and each path that changes them ends
 * with QuestManager.sync.
 */
package com.alvovik.quest;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.graph.GraphTriggers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

/** Daily-quest lifecycle: the tiered dailies, the streak bonus, and rerolls. */
public final class DailyQuests {
    private DailyQuests() {}

    /**
     * Moving the clock back by the reset hour makes the epoch day change at that hour; with a
     * reset hour of 4, 03:00 on the 10th still counts as the 9th.
     */
    public static long today() {
        return LocalDateTime.now().minusHours(AlvovikConfig.DAILY_RESET_HOUR.get()).toLocalDate().toEpochDay();
    }

    /** Seconds until dailies next rotate. */
    public static long secondsUntilReset() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.toLocalDate().atStartOfDay().plusHours(AlvovikConfig.DAILY_RESET_HOUR.get());
        while (!next.isAfter(now)) next = next.plusDays(1);
        return Duration.between(now, next).getSeconds();
    }

    /** Seconds until the given epoch-day rolls over (0 if it already has). */
    public static long secondsUntilDay(long day) {
        long today = today();
        if (day <= today) return 0;
        // Time to the next reset plus one full 86400-second day per further day; e.g. day = today
        // + 2 adds one extra day.
        return secondsUntilReset() + (day - today - 1) * 86400L;
    }

    /**
     * Slot 0 is easy, slot 2 is hard, and every other slot (including slots 3 and up when the
     * count is larger) is normal.
     */
    private static QuestTier tierFor(int index) {
        return switch (index) {
            case 0 -> QuestTier.EASY;
            case 2 -> QuestTier.HARD;
            default -> QuestTier.NORMAL;
        };
    }

    /** Rolls a fresh daily set if the day changed since the last roll. */
    public static void ensure(ServerPlayer player) {
        PlayerProfile profile = QuestManager.profile(player);
        long day = today();
        // Already rolled for this day, so repeated calls leave the set untouched.
        if (profile.dailyDay == day) return;

        // Long.MIN_VALUE marks a profile that has never had dailies, so the first roll sends no
        // "new dailies" message.
        boolean hadDailies = profile.dailyDay != Long.MIN_VALUE;
        // A last full completion yesterday (day - 1) keeps the streak for checkBonus to extend;
        // anything older resets it.
        if (profile.lastFullDailyDay < day - 1) profile.streak = 0; // missed a day -> streak resets

        profile.daily.clear();
        QuestGenerator.Context ctx = QuestGenerator.Context.forPlayer(player, QuestSource.DAILY);
        int count = AlvovikConfig.DAILY_QUEST_COUNT.get();
        for (int i = 0; i < count; i++) {
            // Player-kill quests are excluded, and a null result is skipped, so the set can hold
            // fewer than count quests; an empty set never earns the bonus.
            Quest q = QuestGenerator.generate(ctx, tierFor(i), t -> t != QuestType.KILL_PLAYER, player.getRandom());
            if (q != null) {
                q.tracked = false;
                profile.daily.add(q);
            }
        }
        profile.dailyDay = day;
        profile.dailyBonusClaimed = false;
        if (hadDailies && !profile.daily.isEmpty()) {
            player.sendSystemMessage(Component.translatable("alvovik.msg.new_dailies").withStyle(ChatFormatting.AQUA));
        }
        QuestManager.sync(player);
    }

    /** Coin bonus for finishing all dailies at the given streak, capped by the configured maximum. */
    public static long bonusCoins(PlayerProfile profile, int streakAfter) {
        // Bonus percent is (streak - 1) times the per-step percent, capped at the maximum; e.g. 10
        // per step, cap 50, streak 3 gives 20, so a base of 100 with multiplier 1.0 pays 120.
        // Math.max keeps a streak of 0 from paying less than base.
        double pct = Math.min((streakAfter - 1) * AlvovikConfig.STREAK_BONUS_PERCENT.get(),
                AlvovikConfig.MAX_STREAK_BONUS_PERCENT.get()) / 100.0;
        return Math.round(AlvovikConfig.DAILY_BONUS_COINS.get() * (1.0 + Math.max(0, pct)) * AlvovikConfig.REWARD_MULTIPLIER.get());
    }

    /** Streak the player would have after completing this run of dailies. */
    public static int nextStreak(PlayerProfile profile) {
        long day = today();
        // Already completed today, so the streak is not counted again.
        if (profile.lastFullDailyDay == day) return profile.streak;
        return profile.lastFullDailyDay == day - 1 ? profile.streak + 1 : 1;
    }

    /** Pays the streak bonus the moment the last daily is finished. */
    public static void checkBonus(ServerPlayer player, PlayerProfile profile) {
        if (profile.dailyBonusClaimed || profile.daily.isEmpty()) return;
        for (Quest q : profile.daily) if (!q.completed) return;

        // nextStreak must run before lastFullDailyDay is set to today, or it would return the
        // unchanged streak.
        int streak = nextStreak(profile);
        long coins = bonusCoins(profile, streak);
        profile.dailyBonusClaimed = true;
        profile.streak = streak;
        profile.lastFullDailyDay = today();
        Coins.give(player, coins);
        // Rank is read before renown is added so announceRankUp can compare old and new.
        int rankBefore = QuestManager.rank(profile);
        profile.renown += AlvovikConfig.DAILY_BONUS_RENOWN.get();
        profile.totalEarned += coins;
        player.sendSystemMessage(Component.translatable("alvovik.msg.daily_bonus",
                Coins.text(coins), AlvovikConfig.DAILY_BONUS_RENOWN.get(), streak).withStyle(ChatFormatting.GOLD));
        player.playSound(SoundEvents.PLAYER_LEVELUP, 1.0F, 1.2F);
        QuestManager.announceRankUp(player, rankBefore, QuestManager.rank(profile));
        GraphTriggers.dailyDone(player, streak);
        QuestManager.sync(player);
    }

    /** Swap an unwanted daily for a fresh one of the same tier, for a coin fee. */
    public static boolean reroll(ServerPlayer player, UUID questId) {
        PlayerProfile profile = QuestManager.profile(player);
        int index = -1;
        // The loop does not stop early, so the last match wins; index stays -1 when the id is
        // absent.
        for (int i = 0; i < profile.daily.size(); i++) if (profile.daily.get(i).id.equals(questId)) index = i;
        // Finished quests cannot be rerolled, and both checks run before any fee is taken.
        if (index < 0 || profile.daily.get(index).completed) return false;
        Quest old = profile.daily.get(index);

        long cost = AlvovikConfig.DAILY_REROLL_COST.get();
        if (!Bank.charge(player, cost, true, "alvovik.tx.reroll", "")) {
            player.displayClientMessage(Component.translatable("alvovik.msg.reroll_cost", Coins.text(cost))
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        QuestGenerator.Context ctx = QuestGenerator.Context.forPlayer(player, QuestSource.DAILY);
        Quest fresh = null;
        // Up to five tries for a quest that differs from the old one in type or target; a null or
        // identical result uses up a try.
        for (int attempt = 0; attempt < 5 && fresh == null; attempt++) {
            Quest q = QuestGenerator.generate(ctx, old.tier, t -> t != QuestType.KILL_PLAYER, player.getRandom());
            if (q != null && (q.type != old.type || !q.target.equals(old.target))) fresh = q;
        }
        if (fresh == null) {
            // No distinct quest was found, so the fee is returned to the profile and the old quest
            // stays.
            Bank.add(profile, cost, "alvovik.tx.refund", "");
            return false;
        }
        // The replacement keeps the tracked flag of the quest it replaces.
        fresh.tracked = old.tracked;
        profile.daily.set(index, fresh);
        player.displayClientMessage(Component.translatable("alvovik.msg.rerolled", fresh.title())
                .withStyle(ChatFormatting.AQUA), true);
        player.playSound(SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.3F);
        QuestManager.sync(player);
        return true;
    }
}
