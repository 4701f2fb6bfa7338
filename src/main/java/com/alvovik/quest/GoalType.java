package com.alvovik.quest;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * What a goal asks the player to accomplish — a UI/intent layer over the
 * concrete {@link QuestType}.
 */
public enum GoalType {
    KILL_MOB("kill_mob", QuestType.KILL_MOB),
    MINE("mine", QuestType.MINE),
    CRAFT("craft", QuestType.CRAFT),
    SMELT("smelt", QuestType.SMELT),
    FISH("fish", QuestType.FISH),
    BREED("breed", QuestType.BREED),
    TAME("tame", QuestType.TAME),
    TRADE("trade", QuestType.TRADE),
    /** Provide/deliver an item. */
    DELIVER("deliver", QuestType.GATHER),
    TRAVEL("travel", QuestType.TRAVEL),
    /** Explore — discover biomes. */
    EXPLORE("explore_biome", QuestType.EXPLORE_BIOME),
    /** Discover a structure. */
    DISCOVER("visit_structure", QuestType.VISIT_STRUCTURE),
    /** Complete N quests of a given tier. Synthetic — not a {@link QuestType} objective. */
    COMPLETE_QUESTS("complete_quests", null);

    public final String id;
    /** The {@link QuestType} this goal resolves to, or {@code null} for goals that
     *  advance on their own ({@link #COMPLETE_QUESTS}). */
    @Nullable
    public final QuestType questType;

    /**
     * The id is the stored and localization form of the goal. It need not match the enum name, for
     * example DISCOVER uses "visit_structure".
     */
    GoalType(String id, @Nullable QuestType questType) {
        this.id = id;
        this.questType = questType;
    }

    @Nullable
    public static GoalType byId(String id) {
        // Linear scan over the values. Returns null for an unknown id.
        for (GoalType type : values()) if (type.id.equals(id)) return type;
        return null;
    }

    /**
     * The stored form of a goal's target. {@link #COMPLETE_QUESTS} names a
     * {@link QuestTier} ({@code "easy"}/{@code "normal"}/...), which is kept as-is
     * rather than run through {@link Targets#normalize}.
     */
    public String normalize(String target) {
        String t = target.trim().toLowerCase(Locale.ROOT);
        // Blank and "any" both collapse to "any", which every other method treats as an
        // unspecified target.
        if (t.isEmpty() || t.equals("any")) return "any";
        return this == COMPLETE_QUESTS ? t : Targets.normalize(t);
    }

    /** True iff {@code target} names something real for this goal: {@code any}, a known target of the
     *  goal's {@link QuestType}, or (for {@link #COMPLETE_QUESTS}) a known {@link QuestTier}. */
    public boolean validTarget(String target, RegistryAccess registries) {
        // The target is expected to be normalized already, since the comparison is exact.
        if (target.equals("any")) return true;
        if (this == COMPLETE_QUESTS) {
            // Tier ids are compared as-is, which is why normalize leaves COMPLETE_QUESTS targets
            // untouched.
            for (QuestTier tier : QuestTier.values()) if (tier.id.equals(target)) return true;
            return false;
        }
        return questType != null && Targets.exists(questType, target, registries);
    }

    /** The bare display name for this goal's target. An unspecified target renders as a
     *  localized placeholder. */
    public Component targetName(String target) {
        if (target.equals("any")) return Component.translatable("alvovik.goal.any." + id);
        // Assumes the target names a known tier, because byId's result is used directly.
        if (this == COMPLETE_QUESTS) return Component.translatable(
                "alvovik.goal.tier_quests", Component.translatable(QuestTier.byId(target).langKey()));
        // For COMPLETE_QUESTS questType is null, but that goal returns earlier, so only typed
        // goals reach this line.
        return Targets.displayName(questType, target, "");
    }

    /** The localized one-liner for this goal, e.g. "Craft 3 Lantern". */
    public MutableComponent objective(int amount, Component targetName) {
        // The amount and target name are passed as the first and second translation arguments.
        return Component.translatable("alvovik.goal.objective." + id, amount, targetName);
    }

    /** Localization key for this goal's display name, e.g. {@code alvovik.goal.type.kill_mob}. */
    public String langKey() {
        return "alvovik.goal.type." + id;
    }
}
