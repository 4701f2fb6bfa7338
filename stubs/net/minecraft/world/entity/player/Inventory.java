// Stand-in for Minecraft 1.21.1: Inventory, a player's 36 main slots (0-8 hotbar), 4 armour slots (36-39) and offhand (40).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, net.minecraft.world.Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int index) {
        return index >= 0 && index < SELECTION_SIZE;
    }

    @Override
    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.translatable("container.inventory");
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    // --- lookup ---

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.isStackable()
                && existing.getCount() < getMaxStackSize(existing);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    /** The selected slot, then the offhand (40), then the main slots, that can take more of stack. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return NOT_FOUND_INDEX;
    }

    // --- adding ---

    /** Adds as much of stack as fits (stack is shrunk by what went in); true when anything was added. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                // No pop-animation time is set on the stored stack here; the game's method sets a
                // pop time of 5.
                items.set(slot, stack.copyAndClear());
                setChanged();
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            stack.setCount(slot == -1 ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
        return slot == NOT_FOUND_INDEX ? stack.getCount() : addResource(slot, stack);
    }

    /** Puts what fits of stack into slot; returns the count left over. */
    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            existing = stack.copyWithCount(0);
            setItem(slot, existing);
        }
        int room = getMaxStackSize(existing) - existing.getCount();
        int moved = Math.min(count, room);
        if (moved == 0) return count;
        // Grows the stack without the pop time of 5 the game sets, and bumps the change count,
        // which the game's method does not do at this point.
        existing.grow(moved);
        setChanged();
        return count - moved;
    }

    /** Puts stack into the inventory (existing stacks first, then free slots); drops what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    /**
     * sendPacket is ignored in this stub; in the game it decides whether a slot-update packet goes
     * to a server player's client.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
            if (slot == NOT_FOUND_INDEX) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            if (add(slot, stack.split(room))) setChanged();
        }
    }

    // --- Container ---

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < 0) return null;
        if (slot < INVENTORY_SIZE) return items;
        if (slot < INVENTORY_SIZE + 4) return armor;
        if (slot == SLOT_OFFHAND) return offhand;
        return null;
    }

    private int indexFor(int slot) {
        if (slot < INVENTORY_SIZE) return slot;
        if (slot < INVENTORY_SIZE + 4) return slot - INVENTORY_SIZE;
        return 0;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) {
            for (ItemStack s : list) if (!s.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexFor(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.EMPTY;
        ItemStack stack = list.get(indexFor(slot));
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = stack.split(amount);
        // This stub stores EMPTY and bumps the change count; the game's removeItem leaves the
        // emptied stack in the list and does not call setChanged.
        if (stack.isEmpty()) list.set(indexFor(slot), ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.EMPTY;
        ItemStack stack = list.get(indexFor(slot));
        list.set(indexFor(slot), ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) {
            list.set(indexFor(slot), stack);
            // The game's setItem only stores the stack; this stub also bumps the change count.
            setChanged();
        }
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        return !this.player.isRemoved() && player.distanceToSqr(this.player) <= 64.0;
    }

    @Override
    public void clearContent() {
        for (List<ItemStack> list : compartments) list.replaceAll(s -> ItemStack.EMPTY);
        setChanged();
    }

    public int countItem(Item item) {
        int n = 0;
        for (List<ItemStack> list : compartments) {
            for (ItemStack s : list) if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Removes up to count items matching the predicate (count -1 removes all); returns how many. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int count, net.minecraft.world.Container crafting) {
        // crafting is ignored, and the stack carried in the player's open menu is not counted; the
        // game's method also clears or counts both of those.
        int removed = 0;
        boolean countOnly = count == 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty() || !predicate.test(s)) continue;
            int take = count < 0 ? s.getCount() : Math.min(count - removed, s.getCount());
            removed += countOnly ? s.getCount() : take;
            if (!countOnly) {
                s.shrink(take);
                if (s.isEmpty()) setItem(i, ItemStack.EMPTY);
                if (count > 0 && removed >= count) return removed;
            }
        }
        return removed;
    }

    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) s.inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getSelected();
            case OFFHAND -> offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    // --- saving: Slot 0-35 main, 100-103 armour, -106 offhand (the vanilla layout) ---

    public ListTag save(ListTag list) {
        HolderLookup.Provider registries = player.registryAccess();
        for (int i = 0; i < items.size(); i++) add(list, i, items.get(i), registries);
        for (int i = 0; i < armor.size(); i++) add(list, 100 + i, armor.get(i), registries);
        add(list, -106, offhand.get(0), registries);
        return list;
    }

    private static void add(ListTag list, int slot, ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        tag.putByte("Slot", (byte) slot);
        list.add(stack.save(registries, tag));
    }

    public void load(ListTag list) {
        items.replaceAll(s -> ItemStack.EMPTY);
        armor.replaceAll(s -> ItemStack.EMPTY);
        offhand.replaceAll(s -> ItemStack.EMPTY);
        HolderLookup.Provider registries = player.registryAccess();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot");
            ItemStack stack = ItemStack.parse(registries, tag).orElse(ItemStack.EMPTY);
            if (slot >= 0 && slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot == -106) offhand.set(0, stack);
        }
    }
}
