// Stand-in for NeoForge 21.1: ComponentItemHandler, an item handler over an item stack's container component, written back on each change.
package net.neoforged.neoforge.items;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public class ComponentItemHandler implements IItemHandler {
    private final ItemStack parent;
    private final DataComponentType<ItemContainerContents> component;
    private final int size;

    public ComponentItemHandler(ItemStack parent, DataComponentType<ItemContainerContents> component, int size) {
        this.parent = parent;
        this.component = component;
        this.size = size;
    }

    @Override
    public int getSlots() {
        return size;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        Objects.checkIndex(slot, size);
        return parent.getOrDefault(component, ItemContainerContents.EMPTY).getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStackHandler slots = slots();
        ItemStack rest = slots.insertItem(slot, stack, simulate);
        if (!simulate) save(slots);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStackHandler slots = slots();
        ItemStack taken = slots.extractItem(slot, amount, simulate);
        if (!simulate) save(slots);
        return taken;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 99;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // This stub accepts every stack, and its insertItem never calls this method; NeoForge's
        // ComponentItemHandler refuses items that cannot fit inside container items and checks
        // this before inserting.
        return true;
    }

    /** The stack's contents as loose slots to change; the stack only holds a change once saved. */
    private ItemStackHandler slots() {
        ItemStackHandler slots = new ItemStackHandler(size);
        for (int i = 0; i < size; i++) slots.setStackInSlot(i, getStackInSlot(i));
        return slots;
    }

    private void save(ItemStackHandler slots) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(slots.getStackInSlot(i));
        parent.set(component, ItemContainerContents.fromItems(items));
    }
}
