package com.alvovik.quest;

import com.alvovik.AlvovikConfig;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Rank math — thresholds come from the config; the first {@value #NAMED_RANKS} ranks are named in the lang file. */
public final class Ranks {

    /** Named ranks in the lang file (alvovik.rank.0 ... alvovik.rank.5). */
    public static final int NAMED_RANKS = 6;

    private Ranks() {
    }

    private static List<? extends Integer> thresholds() {
        List<? extends Integer> list = AlvovikConfig.RANK_THRESHOLDS.get();
        // An empty config list is treated as the single threshold 0, so there is always rank 0 and
        // maxRank() is never negative.
        return list.isEmpty() ? List.of(0) : list;
    }

    /** Highest rank index whose renown threshold is met. */
    public static int rankFor(int renown) {
        // Every threshold is scanned without assuming order, and the last index met wins. With
        // thresholds [0, 100, 300] and renown 150 the rank is 1.
        List<? extends Integer> t = thresholds();
        int rank = 0;
        for (int i = 0; i < t.size(); i++) {
            if (renown >= t.get(i)) rank = i;
        }
        return rank;
    }

    public static int maxRank() {
        return thresholds().size() - 1;
    }

    /** Renown needed to reach the given rank (or {@code -1} outside the known ranks). */
    public static int threshold(int rank) {
        List<? extends Integer> t = thresholds();
        return (rank < 0 || rank >= t.size()) ? -1 : t.get(rank);
    }

    /** Named via lang keys for the first six ranks, then "Rank N" (rank index + 1). */
    public static MutableComponent name(int rank) {
        // Rank 6 and above use one shared key shown with a 1-based number, so rank 6 displays as
        // "Rank 7".
        return rank < NAMED_RANKS
                ? Component.translatable("alvovik.rank." + rank)
                : Component.translatable("alvovik.rank.n", rank + 1);
    }

    /** Parallel quest slots for this rank: base plus one per rank, but never more than the cap. */
    public static int questSlots(int rank) {
        // With base 2, cap 5 and rank 4 this is min(5, 6) = 5.
        return Math.min(AlvovikConfig.MAX_QUEST_SLOTS.get(), AlvovikConfig.BASE_QUEST_SLOTS.get() + rank);
    }

    /** Reward multiplier bonus for higher ranks. */
    public static double rewardBonus(int rank) {
        // This is a fraction, not a multiplier: rank 3 at 5 percent gives 0.15.
        return rank * AlvovikConfig.RANK_REWARD_BONUS_PERCENT.get() / 100.0;
    }

    /** Shop discount for higher ranks, clamped to 50%. */
    public static double shopDiscount(int rank) {
        // At 10 percent per rank, rank 7 would give 0.7 but is capped to 0.5.
        return Math.min(0.5, rank * AlvovikConfig.RANK_SHOP_DISCOUNT_PERCENT.get() / 100.0);
    }
}
