// Stand-in for Minecraft 1.21.1: ItemContainerContents, the stacks a container item (a shulker box) holds, by slot.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    private record Slot(int slot, ItemStack item) {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 255).fieldOf("slot").forGetter(Slot::slot),
                ItemStack.CODEC.fieldOf("item").forGetter(Slot::item)).apply(i, Slot::new));
    }

    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** The filled slots as [{slot, item}]. */
    public static final Codec<ItemContainerContents> CODEC =
            Slot.CODEC.listOf().xmap(ItemContainerContents::fromSlots, ItemContainerContents::slots);

    // By slot, up to the last filled one; the stacks are copies nobody else holds, so the value never changes.
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Contents holding a copy of each stack, slot i from items[i]. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) copies.add(stack.copy());
        // Trailing empty slots are dropped so that the same goods compare equal whatever the box size.
        while (!copies.isEmpty() && copies.get(copies.size() - 1).isEmpty()) copies.remove(copies.size() - 1);
        return new ItemContainerContents(List.copyOf(copies));
    }

    private static ItemContainerContents fromSlots(List<Slot> slots) {
        int size = slots.stream().mapToInt(s -> s.slot() + 1).max().orElse(0);
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
        for (Slot s : slots) items.set(s.slot(), s.item());
        return fromItems(items);
    }

    private List<Slot> slots() {
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) slots.add(new Slot(i, items.get(i)));
        return slots;
    }

    /** A copy of the stack in the slot; empty past the last filled slot. */
    public ItemStack getStackInSlot(int slot) {
        return slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (ItemStack stack : items) hash = 31 * hash + stack.getItem().hashCode() * 31 + stack.getCount();
        return hash;
    }
}
