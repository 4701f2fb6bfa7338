/*
 * Holds one quest's payout of coins, renown, extra XP and item stacks, and converts it to and from
 * an NBT compound or into a chat line. save writes the three counters and the non-empty stacks
 * through Stacks. load reads them back with zero defaults and drops any stack that loads as empty.
 * describe joins only the positive counters and every listed stack, with gray separators between
 * them.
 */
package com.alvovik.quest;

import com.alvovik.economy.Coins;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/** What a quest pays out: coins, renown, extra XP, and optional items. */
public class QuestReward {

    public long coins;
    public int renown;
    public int xp;
    public final List<ItemStack> items = new ArrayList<>();

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("coins", coins);
        tag.putInt("renown", renown);
        tag.putInt("xp", xp);
        // Empty stacks are skipped rather than stored, so the saved list can be shorter than
        // items.
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) list.add(Stacks.save(registries, stack));
        }
        tag.put("items", list);
        return tag;
    }

    public static QuestReward load(CompoundTag tag, HolderLookup.Provider registries) {
        QuestReward reward = new QuestReward();
        reward.coins = Tags.lng(tag, "coins", 0L);
        reward.renown = Tags.integer(tag, "renown", 0);
        reward.xp = Tags.integer(tag, "xp", 0);
        // Each list element is cast to CompoundTag before loading, and a stack that comes back
        // empty is left out of the reward.
        for (Tag t : Tags.list(tag, "items")) {
            ItemStack stack = Stacks.load(registries, (CompoundTag) t);
            if (!stack.isEmpty()) reward.items.add(stack);
        }
        return reward;
    }

    /** Colored, comma-separated summary of all non-empty reward parts. */
    public MutableComponent describe() {
        MutableComponent out = Component.empty();
        // first records whether any part has been appended yet, so a separator goes only between
        // parts. With coins 50, renown 0 and xp 30, one gray comma sits between the coin text and
        // the XP text. With all counters at zero and no items, the result is an empty component.
        boolean first = true;
        if (coins > 0) {
            out.append(Coins.text(coins));
            first = false;
        }
        if (renown > 0) {
            if (!first) out.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            out.append(Component.translatable("alvovik.reward.renown", renown).withStyle(ChatFormatting.LIGHT_PURPLE));
            first = false;
        }
        if (xp > 0) {
            if (!first) out.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            out.append(Component.translatable("alvovik.reward.xp", xp).withStyle(ChatFormatting.GREEN));
            first = false;
        }
        // Stacks get no positive-count check here, unlike the counters. Each one is preceded by a
        // separator whenever anything came before it.
        for (ItemStack stack : items) {
            if (!first) out.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            out.append(Component.translatable("alvovik.reward.item", stack.getCount(), ItemSpecs.displayName(stack)).withStyle(ChatFormatting.AQUA));
            first = false;
        }
        return out;
    }
}
