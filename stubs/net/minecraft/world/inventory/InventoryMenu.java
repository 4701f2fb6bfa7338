// Stand-in for Minecraft 1.21.1: InventoryMenu, the player's own inventory menu (crafting grid, armour, main, hotbar, offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slot 0 craft result, 1-4 craft grid, 5-8 armour (head first), 9-35 main, 36-44 hotbar, 45 offhand. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int SHIELD_SLOT = 45;
    private static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final SimpleContainer craftSlots = new SimpleContainer(5);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        // No crafting happens here, so this result slot stays empty, unlike the game's.
        addSlot(new Slot(craftSlots, 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) addSlot(new Slot(craftSlots, 1 + j + i * 2, 98 + j * 18, 18 + i * 18));
        }
        for (int k = 0; k < 4; k++) {
            EquipmentSlot slot = SLOT_IDS[k];
            // Unlike the game's armour slots, any item may go in or come out; only the stack limit
            // of 1 remains.
            addSlot(new Slot(inventory, 39 - k, 8, 8 + k * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide()) clearContainer(player, craftSlots);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // The game also sends armour and offhand items to their own slots and moves crafted
        // results in reverse; this stub does neither.
        if (index < INV_SLOT_START) {
            if (!moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false)) return ItemStack.EMPTY;
        } else if (index < USE_ROW_SLOT_START) {
            if (!moveItemStackTo(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false)) return ItemStack.EMPTY;
        } else if (index < SHIELD_SLOT) {
            if (!moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, original);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
