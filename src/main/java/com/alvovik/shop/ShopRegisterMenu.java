package com.alvovik.shop;

import com.alvovik.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The register screen: the till on top (take-only - nothing can be placed into it), player
 * inventory and hotbar below, and a Collect button that empties the till into the owner's
 * inventory.
 */
public class ShopRegisterMenu extends AbstractContainerMenu {
    /**
     * Button id sent by the client; clickMenuButton acts on no other id.
     */
    public static final int BUTTON_COLLECT = 0;

    private static final int TILL = ShopRegisterBlockEntity.TILL_SLOTS;

    public final BlockPos pos;
	public final String shopName;
	public final String defaultName;
	private final @Nullable ShopRegisterBlockEntity register;
    public final ContainerData data;

    /** Client side: opened from the network. Till mirror has matching slot count. */
    public static ShopRegisterMenu fromNetwork(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
		BlockPos pos = buf.readBlockPos();
		// Both names are read with a 64-character limit; the server side must write them in this
		// order.
		String name = buf.readUtf(64);
		String defaultName = buf.readUtf(64);
		return new ShopRegisterMenu(id, inventory, pos, name, defaultName,
				new ItemStackHandler(TILL), null, new SimpleContainerData(1));
    }

    /** Server side: backed by the real register. */
	public static ShopRegisterMenu forRegister(int id, Inventory inventory, ShopRegisterBlockEntity be) {
		ContainerData data = new ContainerData() {
			@Override
			public int get(int index) {
				// Every index reports the live link count; there is only one data slot.
				return be.linked().size();
			}

			@Override
			public void set(int index, int value) {
			}

			@Override
			public int getCount() {
				return 1;
			}
		};
		// The server menu has an empty default name; the client gets it from the network instead.
		return new ShopRegisterMenu(id, inventory, be.getBlockPos(), be.shopName(), "",
				be.till(), be, data);
    }

    private ShopRegisterMenu(int id, Inventory inventory, BlockPos pos, String shopName,
            String defaultName, IItemHandler till, @Nullable ShopRegisterBlockEntity be, ContainerData data) {
        super(ModMenus.SHOP_REGISTER.get(), id);
        this.pos = pos;
		this.shopName = shopName;
		this.defaultName = defaultName;
        this.register = be;
        this.data = data;

        // Till (top, collect only): three inventory rows.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Slots cover till indices 0 to 26, 18 pixels apart, so row 1, column 2 is index
                // 11 at x 44, y 70.
                addSlot(new SlotItemHandler(till, row * 9 + col, 8 + col * 18, 52 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }
                });
            }
        }
        // Player inventory (3 rows) + hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 are the main rows; 0 to 8 are the hotbar added
                // below.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 124 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 182));
        }

        addDataSlots(data);
    }

    /** Collect button: dump the whole till into the player's inventory. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server has the register, so collecting runs there and does nothing on the
        // client.
        if (id == BUTTON_COLLECT && register != null) {
            for (int slot = 0; slot < TILL; slot++) {
                ItemStack taken = register.till().extractItem(slot, 64, false);
                if (!taken.isEmpty()) {
                    // Items that do not fit in the inventory are dropped at the player rather than
                    // lost.
                    player.getInventory().placeItemBackInInventory(taken);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Only till slots shift-click, into the player slots, last first; shift-clicking from the
        // inventory does nothing, since the till takes nothing.
        if (index < TILL && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            ItemStack original = stack.copy();
            if (!moveItemStackTo(stack, TILL, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                // Set back, since a till slot tells the register of a change only through set.
                slot.set(stack);
            }
            return original;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        if (register == null) {
            return true; // client side: validated where the real register sits
        }
        // Only the owner may keep the menu open, within 8 blocks of the register's centre (64 is 8
        // squared).
        return !register.isRemoved()
                && register.isOwner(player)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0;
    }
}
