package com.alvovik.quest;

import net.minecraft.ChatFormatting;

/** Difficulty tiers — each has a fixed time limit and modifiers for target count and reward scaling. */
public enum QuestTier {
    /**
     * The columns are id, target-count multiplier, reward multiplier, minimum rank and time limit
     * in minutes. For example HARD needs rank 1, gives 60 minutes and scales targets by 1.5.
     */
    EASY("easy", 0.75, 1.0, 0, 30, ChatFormatting.GREEN),
    NORMAL("normal", 1.0, 1.15, 0, 45, ChatFormatting.AQUA),
    HARD("hard", 1.5, 1.35, 1, 60, ChatFormatting.LIGHT_PURPLE),
    ELITE("elite", 2.0, 1.7, 2, 90, ChatFormatting.GOLD);

    public final String id;
    public final double amountMultiplier;
    public final double rewardMultiplier;
    /** Minimum rank required for this tier. */
    public final int minRank;
    public final int minutes;
    public final ChatFormatting color;

    QuestTier(String id, double amountMultiplier, double rewardMultiplier, int minRank, int minutes, ChatFormatting color) {
        this.id = id;
        this.amountMultiplier = amountMultiplier;
        this.rewardMultiplier = rewardMultiplier;
        this.minRank = minRank;
        this.minutes = minutes;
        this.color = color;
    }

    public String langKey() {
        return "alvovik.tier." + id;
    }

    /** Falls back to {@link #NORMAL} for unknown ids. */
    public static QuestTier byId(String id) {
        for (QuestTier tier : values()) {
            if (tier.id.equals(id)) return tier;
        }
        return NORMAL;
    }
}
