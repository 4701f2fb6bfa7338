/*
 * Holds one server-wide goal: what counts toward it, the goal size, running progress, each
 * player's share, the end day, the reward and the reward threshold. save writes every field to NBT
 * and load rebuilds a goal from it, returning null when the stored type is unknown so the caller
 * can drop that entry. title() and objective() build the chat text used in broadcasts and client
 * views.
 */
package com.alvovik.quest;

import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A server-wide goal contributed to by everyone; contributors above the threshold receive the reward. */
public class CommunityGoal {
    /**
     * A fresh random id is kept only when the loaded tag carries none.
     */
    public UUID id = UUID.randomUUID();

    public GoalType type = GoalType.KILL_MOB;
    public String target = "any";
    public Component targetName = Component.empty();
    /** Custom title; blank shows the default translated title. */
    public String title = "";

    public int amount = 100;
    public int progress;
    /**
     * LinkedHashMap keeps players in the order they first contributed, so reward loops and saved
     * NBT follow that order.
     */
    public final Map<UUID, Integer> contributions = new LinkedHashMap<>();
    /**
     * This is compared with DailyQuests.today(): the goal stops counting progress and is expired
     * once today reaches this value.
     */
    public long endsDay; // the day index on which the goal ends
    public boolean auto; // rolled from the config pool
    /**
     * Set once progress reaches amount; after that, progress calls skip the goal until it expires.
     */
    public boolean completed;
    public QuestReward reward = new QuestReward();
    /** Contribution needed to receive the reward. */
    public int minContribution = 1;
    /** Highest quarter milestone already announced to chat; 4 once completed. */
    public int milestones;

    /**
     * A blank title falls back to the translated default. A custom title is shown literally,
     * without translation.
     */
    public MutableComponent title() {
        return title.isEmpty() ? Component.translatable("alvovik.goal.title") : Component.literal(title);
    }

    public MutableComponent objective() {
        return type.objective(amount, targetName);
    }

    public int contribution(UUID player) {
        return contributions.getOrDefault(player, 0);
    }

    /** Whether the player contributed enough to earn the reward. */
    public boolean rewards(UUID player) {
        // The threshold is at least 1, so a stored zero still requires a real contribution. A
        // player with no entry has 0 and never qualifies.
        return contribution(player) >= Math.max(1, minContribution);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        Tags.store(tag, "id", UUIDUtil.CODEC, id);
        tag.putString("type", type.id);
        tag.putString("target", target);
        // The display name is stored as serialized text, so load must parse it back and falls back
        // to the raw target id if that fails.
        tag.putString("targetName", Stacks.json(registries, targetName));
        // An empty title is not written; load reads a missing key as "", which gives the same
        // result.
        if (!title.isEmpty()) {
            tag.putString("title", title);
        }
        tag.putInt("amount", amount);
        tag.putInt("progress", progress);
        CompoundTag by = new CompoundTag();
        // UUID keys are written as strings because compound keys are strings; load parses them
        // back.
        contributions.forEach((player, n) -> by.putInt(player.toString(), n));
        tag.put("contributions", by);
        tag.putLong("endsDay", endsDay);
        tag.putBoolean("auto", auto);
        tag.putBoolean("completed", completed);
        tag.put("reward", reward.save(registries));
        tag.putInt("minContribution", minContribution);
        tag.putInt("milestones", milestones);
        return tag;
    }

    @Nullable
    public static CommunityGoal load(CompoundTag tag, HolderLookup.Provider registries) {
        // An unknown or missing type makes the whole entry unreadable, so null is returned instead
        // of a goal of the wrong kind.
        GoalType type = GoalType.byId(Tags.str(tag, "type", ""));
        if (type == null) {
            return null;
        }
        CommunityGoal g = new CommunityGoal();
        if (Tags.read(tag, "id", UUIDUtil.CODEC).isPresent()) {
            g.id = Tags.read(tag, "id", UUIDUtil.CODEC).orElseThrow();
        }
        g.type = type;
        g.target = Tags.str(tag, "target", "");
        Component name = null;
        // A parse failure is swallowed so that one bad name does not lose the goal; the literal
        // target id stands in for it.
        try {
            name = Stacks.text(registries, Tags.str(tag, "targetName", ""));
        } catch (Exception ignored) {
        }
        g.targetName = name != null ? name : Component.literal(g.target);
        g.title = Tags.str(tag, "title", "");
        // A missing or zero amount becomes 1. This means progress / amount in the milestone maths
        // never divides by zero.
        g.amount = Math.max(1, Tags.integer(tag, "amount", 0));
        g.progress = Tags.integer(tag, "progress", 0);
        CompoundTag by = Tags.compound(tag, "contributions");
        for (String key : by.getAllKeys()) {
            try {
                // Keys that are not valid UUIDs are skipped one by one, and the rest of the map
                // still loads.
                g.contributions.put(UUID.fromString(key), Tags.integer(by, key, 0));
            } catch (IllegalArgumentException ignored) {
            }
        }
        g.endsDay = Tags.lng(tag, "endsDay", 0L);
        g.auto = Tags.bool(tag, "auto", false);
        g.completed = Tags.bool(tag, "completed", false);
        g.reward = QuestReward.load(Tags.compound(tag, "reward"), registries);
        // Same floor as rewards() uses, so a missing value reads as 1.
        g.minContribution = Math.max(1, Tags.integer(tag, "minContribution", 0));
        g.milestones = Tags.integer(tag, "milestones", 0);
        return g;
    }
}
