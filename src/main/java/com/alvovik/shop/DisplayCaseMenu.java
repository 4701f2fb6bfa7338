/*
 * Runs the screen where a case's manager edits its stock and price. On the server, forCase wraps
 * the block entity's own handlers and exposes price, lot size, link, buy flag and daily limit as
 * six read-only data values. On the client, fromNetwork builds the same slot layout over empty
 * handlers, and menu sync fills both the slots and the data. The price changes only through
 * clicked, while shift-clicks move items between the stock grid and the player inventory.
 */
package com.alvovik.shop;

import com.alvovik.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The case management menu: slots 0..17 hold the stock, slot 18 the price item (set by
 * clicking with a carried item), slots 19+ the player inventory. The price, lot size, link,
 * buy and daily-limit settings ride a small {@link ContainerData} so they live-sync.
 */
public class DisplayCaseMenu extends AbstractContainerMenu {

    /** Index of the price-item slot. */
    public static final int PRICE_SLOT = DisplayCaseBlockEntity.STOCK_SLOTS;
    /**
     * First player-inventory slot: stock is 0..17 and price is 18, then come 27 main slots and 9
     * hotbar slots up to index 54.
     */
    private static final int PLAYER_START = PRICE_SLOT + 1;
    /** Screen y of the trade row holding the price-item slot. */
    public static final int TRADE_Y = 62;
    /** Screen x of the price-item slot. */
    public static final int PRICE_X = 98;
    /** Screen-top y of the player inventory grid. */
    public static final int INVENTORY_Y = 104;

    public final BlockPos pos;
    @Nullable private final DisplayCaseBlockEntity caseEntity;
    public final ContainerData data;
    public final long initialPrice;
    public final int initialLot;
    public final String shopName;
    public final boolean server;
    public final int initialLimit;
    public final int inventoryY;

    /** Client side. */
    public static DisplayCaseMenu fromNetwork(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        long price = buf.readVarLong();
        int lot = buf.readVarInt();
        String shop = buf.readUtf(64);
        boolean server = buf.readBoolean();
        int limit = buf.readVarInt();
        // The client has no block entity, so the stock and price slots start as empty local
        // handlers and the data starts at zeros. The server's slot and data sync fills them, and
        // the buffer values serve as the starting form values.
        return new DisplayCaseMenu(id, inventory, pos, new ItemStackHandler(DisplayCaseBlockEntity.STOCK_SLOTS),
                new ItemStackHandler(1), null, new SimpleContainerData(6), price, lot, shop, server, limit);
    }

    /** Server side, backed by the real block entity. */
    public static DisplayCaseMenu forCase(int id, Inventory inventory, DisplayCaseBlockEntity be) {
        // The price is split into two 16-bit halves because each synced data value carries only 16
        // bits; for example 100000 becomes low 34464 and high 1. Values are read live from the
        // block entity, and set ignores writes.
        ContainerData data = new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> (int) (be.price() & 0xFFFF);
                    case 1 -> (int) ((be.price() >> 16) & 0xFFFF);
                    case 2 -> be.lotSize();
                    case 3 -> be.register() != null ? 1 : 0;
                    case 4 -> be.buys() ? 1 : 0;
                    default -> be.dailyLimit();
                };
            }
            @Override public void set(int index, int value) {}
            @Override public int getCount() { return 6; }
        };
        return new DisplayCaseMenu(id, inventory, be.getBlockPos(), be.stock(), be.priceSlot(), be, data,
                be.price(), be.lotSize(), "", be.isServer(), be.dailyLimit());
    }

    private DisplayCaseMenu(int id, Inventory inventory, BlockPos pos, IItemHandler stock, IItemHandler price,
                            @Nullable DisplayCaseBlockEntity be, ContainerData data, long initialPrice,
                            int initialLot, String shopName, boolean server, int initialLimit) {
        super(ModMenus.DISPLAY_CASE.get(), id);
        this.pos = pos;
        this.caseEntity = be;
        this.data = data;
        this.initialPrice = initialPrice;
        this.initialLot = initialLot;
        this.shopName = shopName;
        this.server = server;
        this.initialLimit = initialLimit;
        this.inventoryY = INVENTORY_Y;

        // Stock grid, 2 rows of 9.
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 9; c++) {
                // Slot index r*9+c maps straight to the stock handler slot, so menu slots 0..17
                // are stock slots 0..17.
                addSlot(new SlotItemHandler(stock, r * 9 + c, 8 + c * 18, 18 + r * 18));
            }
        }
        // Price item slot; only changed through clicked().
        addSlot(new SlotItemHandler(price, 0, PRICE_X, TRADE_Y) {
            // Refusing both place and pickup keeps vanilla click handling from moving items into
            // or out of this slot.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return false; }
        });
        // Player inventory + hotbar.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Inventory indices 9..35 are the main grid; the hotbar (0..8) sits 58 pixels
                // below the grid top.
                addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, inventoryY + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, inventoryY + 58));

        addDataSlots(data);
    }

    public boolean buys() { return data.get(4) != 0; }
    public int dailyLimit() { return data.get(5); }
    /**
     * Reassembles the two halves: 34464 | 1 << 16 gives 100000.
     */
    public long price() { return data.get(0) & 0xFFFFL | ((long) (data.get(1) & 0xFFFF)) << 16; }
    public boolean linked() { return data.get(3) != 0; }

    /** Clicking the price slot sets a single copy of the carried item as price (or clears it) without moving the stack. */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId != PRICE_SLOT) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        // Only plain and shift clicks set the price, and other click types are ignored. The
        // carried stack itself is never changed.
        if (clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE) return;
        ItemStack carried = getCarried();
        if (carried.getItem() instanceof ShoppingListItem) return;
        ItemStack result = carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
        // On the server the block entity decides whether the price resets to a default on a switch
        // between coins and an item. The client only mirrors the slot, so the screen updates at
        // once.
        if (caseEntity != null) caseEntity.setPriceItem(result);
        else slots.get(PRICE_SLOT).set(result);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps double-click collecting from pulling the price marker out.
        return slot.index != PRICE_SLOT && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (index == PRICE_SLOT || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < PRICE_SLOT) {
            // Stock goes to the player slots, filling from the hotbar end first. Player items go
            // into the stock, where the handler's validity check admits only the case's item.
            if (!moveItemStackTo(stack, PLAYER_START, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, PRICE_SLOT, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the untouched copy tells the caller that something moved; an empty result ends
        // repeated shift-click transfer.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no block entity and leaves validity to the server. The server closes
        // the menu once the case is removed, the player can no longer manage it, or the player
        // moves beyond 8 blocks (64 squared).
        if (caseEntity == null) return true;
        return !caseEntity.isRemoved() && caseEntity.canManage(player)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0;
    }
}
