// Stand-in for Minecraft 1.21.1: MerchantContainer, the two payment slots and the result slot of a trade.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(3, ItemStack.EMPTY);
    @Nullable
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public int getContainerSize() {
        return itemStacks.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : itemStacks) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return itemStacks.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = itemStacks.get(slot);
        if (slot == 2 && !stack.isEmpty()) return stack.split(stack.getCount());
        ItemStack out = stack.split(amount);
        if (!out.isEmpty() && slot != 2) updateSellItem();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = itemStacks.get(slot);
        itemStacks.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
        if (slot != 2) updateSellItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return merchant.getTradingPlayer() == player;
    }

    /** Puts the result of the offer the payment satisfies into the result slot. */
    public void updateSellItem() {
        // Unlike the game, this never calls the merchant's notifyTradeUpdated, keeps no future XP,
        // and clears the result even when there are no offers.
        activeOffer = null;
        ItemStack a = itemStacks.get(0);
        ItemStack b = itemStacks.get(1);
        if (a.isEmpty()) {
            a = b;
            b = ItemStack.EMPTY;
        }
        MerchantOffers offers = merchant.getOffers();
        if (!a.isEmpty() && !offers.isEmpty()) {
            MerchantOffer offer = offers.getRecipeFor(a, b, selectionHint);
            // The game keeps an out-of-stock first match as the active offer before trying the
            // swapped order; here it stays null.
            if (offer == null || offer.isOutOfStock()) offer = offers.getRecipeFor(b, a, selectionHint);
            if (offer != null && !offer.isOutOfStock()) {
                activeOffer = offer;
                itemStacks.set(2, offer.assemble());
                return;
            }
        }
        itemStacks.set(2, ItemStack.EMPTY);
    }

    @Nullable
    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    public void setSelectionHint(int hint) {
        selectionHint = hint;
        updateSellItem();
    }
}
