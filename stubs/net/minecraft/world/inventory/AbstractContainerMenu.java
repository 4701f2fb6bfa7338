// Stand-in for Minecraft 1.21.1: AbstractContainerMenu, a container screen's model: slots, carried stack, data slots and the game's click rules.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    // --- data slots (the host copies them from the server menu to the client menu) ---

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public int getDataValue(int id) {
        return dataSlots.get(id).get();
    }

    public int getDataSlotCount() {
        return dataSlots.size();
    }

    /** The server's changes are copied to the client by the host; nothing to send here. */
    public void broadcastChanges() {
    }

    /**
     * Does nothing in this stub; the game's version copies the other menu's remembered sync state
     * for slots that share a container slot.
     */
    public void transferState(AbstractContainerMenu other) {
    }

    // --- carried stack ---

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** Closing: the carried stack goes back into the player's inventory (or is dropped). */
    public void removed(Player player) {
        // Unlike the game, this does not check whether the server player has disconnected, which
        // there makes the carried stack drop instead of returning.
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Always places items back here; the game's method drops them when the server player is dead
     * or has disconnected.
     */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }

    // --- clicks ---

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    /**
     * QUICK_CRAFT (drag) clicks match no branch and do nothing in this stub, and PICKUP skips the
     * item and slot click overrides, such as bundles, that the game's method tries first.
     */
    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            boolean primary = button == 0;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (primary) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack slotStack = slot.getItem();
                ItemStack held = getCarried();
                if (slotStack.isEmpty()) {
                    if (!held.isEmpty()) setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                } else if (slot.mayPickup(player)) {
                    if (held.isEmpty()) {
                        int n = primary ? slotStack.getCount() : (slotStack.getCount() + 1) / 2;
                        slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            setCarried(taken);
                            slot.onTake(player, taken);
                        });
                    } else if (slot.mayPlace(held)) {
                        if (ItemStack.isSameItemSameComponents(slotStack, held)) {
                            setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                        } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                            setCarried(slotStack);
                            slot.setByPlayer(held);
                        }
                    } else if (ItemStack.isSameItemSameComponents(slotStack, held)) {
                        slot.tryRemove(slotStack.getCount(), held.getMaxStackSize() - held.getCount(), player).ifPresent(taken -> {
                            held.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
                    }
                }
                slot.setChanged();
            }
        } else if (clickType == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            if (slotId < 0) return;
            ItemStack invStack = inventory.getItem(button);
            Slot slot = slots.get(slotId);
            ItemStack slotStack = slot.getItem();
            if (invStack.isEmpty() && slotStack.isEmpty()) return;
            if (invStack.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, slotStack);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, slotStack);
                }
            } else if (slotStack.isEmpty()) {
                if (slot.mayPlace(invStack)) {
                    int max = slot.getMaxStackSize(invStack);
                    if (invStack.getCount() > max) {
                        slot.setByPlayer(invStack.split(max));
                    } else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(invStack);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(invStack)) {
                int max = slot.getMaxStackSize(invStack);
                if (invStack.getCount() > max) {
                    slot.setByPlayer(invStack.split(max));
                    slot.onTake(player, slotStack);
                    if (!inventory.add(slotStack)) player.drop(slotStack, true);
                } else {
                    inventory.setItem(button, slotStack);
                    slot.setByPlayer(invStack);
                    slot.onTake(player, slotStack);
                }
            }
        } else if (clickType == ClickType.CLONE && player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (clickType == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int n = button == 0 ? 1 : slot.getItem().getCount();
            player.drop(slot.safeTake(n, Integer.MAX_VALUE, player), true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot slot = slots.get(slotId);
            ItemStack held = getCarried();
            if (!held.isEmpty() && (!slot.hasItem() || !slot.mayPickup(player))) {
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && held.getCount() < held.getMaxStackSize(); i += step) {
                        Slot s = slots.get(i);
                        if (s.hasItem() && canItemQuickReplace(s, held, true) && s.mayPickup(player) && canTakeItemForPickAll(held, s)) {
                            ItemStack st = s.getItem();
                            if (pass != 0 || st.getCount() != st.getMaxStackSize()) {
                                held.grow(s.safeTake(st.getCount(), held.getMaxStackSize() - held.getCount(), player).getCount());
                            }
                        }
                    }
                }
            }
        }
    }

    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    /** Moves stack into slots [start, end) (merging first, then empty slots); true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack existing = slot.getItem();
                if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(stack, existing)) {
                    int total = existing.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(existing);
                    if (total <= max) {
                        stack.setCount(0);
                        existing.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (existing.getCount() < max) {
                        stack.shrink(max - existing.getCount());
                        existing.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
