package com.alvovik.util;

import com.mojang.brigadier.StringReader;
import com.alvovik.Alvovik;

import java.util.Optional;
import java.util.StringJoiner;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * The one place items are built from user-written strings. A spec is an item id
 * in the same syntax {@code /give} uses — {@code minecraft:diamond_sword},
 * optionally followed by components, e.g.
 * {@code minecraft:potion[minecraft:potion_contents={potion:"minecraft:healing"}]} —
 * so anything a quest can give is something a player could type in chat.
 * Validation asks for the reason a spec is bad instead of building it.
 */
public final class ItemSpecs {

    private ItemSpecs() {
    }

    /**
     * A count below 1 is raised to 1, so a count of 0 or -5 still yields one item. Any parse or
     * build failure is logged and gives empty rather than throwing.
     */
    public static Optional<ItemStack> parse(String spec, int count, HolderLookup.Provider registries) {
        try {
            ItemParser.ItemResult result = new ItemParser(registries).parse(new StringReader(spec));
            ItemStack stack = new ItemStack(result.item(), Math.max(1, count));
            stack.applyComponents(result.components());
            // A spec can parse yet build an empty stack, as air does; that counts as a failure
            // too.
            return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
        } catch (Exception e) {
            Alvovik.LOGGER.warn("[Alvovik] Ignoring bad item '{}': {}", spec, e.getMessage());
            return Optional.empty();
        }
    }

    /** Why this spec cannot be built, or null when it can. */
    @Nullable
    public static String problem(String spec, HolderLookup.Provider registries) {
        try {
            // This mirrors parse step for step so that a spec accepted here is one parse will
            // build.
            ItemParser.ItemResult result = new ItemParser(registries).parse(new StringReader(spec));
            ItemStack stack = new ItemStack(result.item(), 1);
            stack.applyComponents(result.components());
            return stack.isEmpty() ? "that item can't be given" : null;
        } catch (Exception e) {
            // Some exceptions carry no message, so a fixed fallback keeps the result non-null on
            // failure.
            return e.getMessage() == null ? "bad item" : e.getMessage();
        }
    }

    /**
     * The spec {@link #parse} would accept for this stack: item id plus every
     * saved component; removed components ({@code !minecraft:damage}) are written
     * as their bare key. Just the id when the stack has no saved components.
     */
    public static String toSpec(ItemStack stack, HolderLookup.Provider registries) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The count is forced to 1 so that only components, not the stack size, decide whether a
        // components tag is written.
        Tag saved = Stacks.save(registries, stack.copyWithCount(1));
        // With no components tag the spec is the bare id, such as minecraft:stick.
        if (!(saved instanceof CompoundTag item) || !(item.get("components") instanceof CompoundTag)) {
            return id;
        }
        CompoundTag components = Tags.compound(item, "components");
        if (components.isEmpty()) {
            return id;
        }
        StringJoiner parts = new StringJoiner(",", "[", "]");
        for (String key : components.getAllKeys()) {
            if (key.startsWith("!")) {
                parts.add(key);
                continue;
            }
            // Each value is written in its tag's text form, giving for example minecraft:damage=5
            // inside the brackets.
            parts.add(key + "=" + components.get(key));
        }
        return id + parts;
    }

    /** Enchant an item as if rolled at the given level (0 or less leaves it untouched). */
    public static ItemStack enchant(ItemStack stack, int level, RandomSource random, RegistryAccess registries) {
        // Levels of 0 or less return the same stack object, not a copy.
        if (level <= 0) {
            return stack;
        }
        return EnchantmentHelper.enchantItem(random, stack, level, registries, Optional.empty());
    }

    /**
     * For a stack with stored enchantments, the first one's full name plus a count of
     * the rest, in aqua; otherwise the stack's hover name.
     */
    public static Component displayName(ItemStack stack) {
        var stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        if (stored == null || stored.isEmpty()) {
            return stack.getHoverName();
        }
        // The first entry follows the component's own iteration order. With three stored
        // enchantments the name reads as the first one's full name followed by " +2".
        var first = stored.entrySet().iterator().next();
        var name = Component.literal(
                Enchantment.getFullname(first.getKey(), first.getIntValue()).getString());
        if (stored.size() > 1) {
            name.append(" +" + (stored.size() - 1));
        }
        return name.withStyle(ChatFormatting.AQUA);
    }
}
