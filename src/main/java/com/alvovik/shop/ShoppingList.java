/*
 * An immutable buy order for one shop, with one entry per display case: the lot stack and how many
 * units to take. withUnits returns a new list instead of changing this one. A save codec stores it
 * as an item component, and a network codec limits the entry count. Entry defines its own equality
 * over item, components and count, so two lists built from equal data compare equal.
 */
package com.alvovik.shop;

import java.util.List;

import net.minecraft.core.GlobalPos;

/**
 * A shopping list for one player shop: the shop's register and name, and how many units to
 * take from each of its display cases.
 */
public record ShoppingList(GlobalPos register, String shopName, List<Entry> entries) {
    /** Most entries the network codec accepts. */
    public static final int MAX_ENTRIES = 16;

    /**
     * display is a copy of the case's lot stack; its count is the lot size, shown next to units in
     * the tooltip.
     */
    public record Entry(net.minecraft.core.BlockPos casePos, int units, net.minecraft.world.item.ItemStack display) {
        /**
         * OPTIONAL_CODEC also accepts an empty stack, so an entry whose display is empty still
         * saves.
         */
        public static final com.mojang.serialization.Codec<Entry> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                        net.minecraft.core.BlockPos.CODEC.fieldOf("case").forGetter(Entry::casePos),
                        com.mojang.serialization.Codec.INT.fieldOf("units").forGetter(Entry::units),
                        net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.fieldOf("item").forGetter(Entry::display)
                ).apply(i, Entry::new));

        /**
         * Units are sent as a variable-length int, so small counts take a single byte.
         */
        public static final net.minecraft.network.codec.StreamCodec<
                net.minecraft.network.RegistryFriendlyByteBuf, Entry> STREAM_CODEC =
                net.minecraft.network.codec.StreamCodec.composite(
                        net.minecraft.core.BlockPos.STREAM_CODEC, Entry::casePos,
                        net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Entry::units,
                        net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC, Entry::display,
                        Entry::new);

        /**
         * ItemStack has no equals of its own, so this compares item, components and count instead
         * of object identity.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Entry e
                    && e.units == units && e.casePos.equals(casePos)
                    && net.minecraft.world.item.ItemStack.isSameItemSameComponents(e.display, display)
                    && e.display.getCount() == display.getCount();
        }

        @Override
        public int hashCode() {
            // Components are left out of the hash; entries that are equal still share item and
            // count, so their hashes match.
            return java.util.Objects.hash(casePos, units, display.getItem(), display.getCount());
        }
    }

    /**
     * A saved list missing "shop" or "entries" loads with an empty name or an empty list.
     */
    public static final com.mojang.serialization.Codec<ShoppingList> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    GlobalPos.CODEC.fieldOf("register").forGetter(ShoppingList::register),
                    com.mojang.serialization.Codec.STRING.optionalFieldOf("shop", "")
                            .forGetter(ShoppingList::shopName),
                    Entry.CODEC.listOf().optionalFieldOf("entries", List.of())
                            .forGetter(ShoppingList::entries)
            ).apply(i, ShoppingList::new));

    /**
     * ByteBufCodecs.list(MAX_ENTRIES) fails on a list longer than 16 entries, both when encoding
     * and when decoding.
     */
    public static final net.minecraft.network.codec.StreamCodec<
            net.minecraft.network.RegistryFriendlyByteBuf, ShoppingList> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.composite(
                    GlobalPos.STREAM_CODEC, ShoppingList::register,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, ShoppingList::shopName,
                    Entry.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list(MAX_ENTRIES)),
                    ShoppingList::entries,
                    ShoppingList::new);

    /** Units currently chosen for a case (0 when absent). */
    public int units(net.minecraft.core.BlockPos casePos) {
        // The first match wins; lists built through withUnits hold at most one entry per position.
        for (Entry e : entries) {
            if (e.casePos.equals(casePos)) return e.units;
        }
        return 0;
    }

    /** The same list with a case's units replaced; zero or less removes it. */
    public ShoppingList withUnits(net.minecraft.core.BlockPos casePos,
            int units, net.minecraft.world.item.ItemStack lot) {
        // For example, with [A:2, B:1], withUnits(A, 0) gives [B:1], withUnits(A, 5) gives [A:5,
        // B:1] with A kept in place, and withUnits(C, 3) appends C at the end.
        List<Entry> out = new java.util.ArrayList<>();
        boolean found = false;
        for (Entry e : entries) {
            if (e.casePos.equals(casePos)) {
                found = true;
                // The lot is copied so that later changes to the caller's stack do not reach the
                // list.
                if (units > 0) out.add(new Entry(casePos, units, lot.copy()));
            } else {
                out.add(e);
            }
        }
        if (!found && units > 0) out.add(new Entry(casePos, units, lot.copy()));
        // List.copyOf keeps the returned list unmodifiable.
        return new ShoppingList(register, shopName, List.copyOf(out));
    }
}
