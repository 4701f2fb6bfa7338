// Stand-in for Minecraft 1.21.1: MerchantMenu, the trading menu: payment slots, result slot and the player's inventory.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Slots: 0-1 payment, 2 result, 3-29 inventory, 30-38 hotbar. */
public class MerchantMenu extends AbstractContainerMenu {
    /** Host hook run after each completed trade (to post TradeWithVillagerEvent). */
    public interface TradeListener {
        void traded(Player player, MerchantOffer offer, Merchant merchant);
    }

    public static volatile TradeListener tradeListener;

    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    /** Client side: a merchant that only holds the offers the server sends. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new ClientSideMerchant(inventory.player));
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new Slot(tradeContainer, 2, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Unlike the game's result slot, this awards no trade stat, adds no offer XP to
                // the merchant, and resends the offers after each trade.
                MerchantOffer offer = tradeContainer.getActiveOffer();
                if (offer != null) {
                    ItemStack a = tradeContainer.getItem(0);
                    ItemStack b = tradeContainer.getItem(1);
                    if (offer.take(a, b) || offer.take(b, a)) {
                        trader.notifyTrade(offer);
                        tradeContainer.setItem(0, a);
                        tradeContainer.setItem(1, b);
                        TradeListener listener = tradeListener;
                        if (listener != null && !player.level().isClientSide()) listener.traded(player, offer, trader);
                        // The client's copy of the offers gets the use too (the game's client counts it on its own copy); it reads only the offers.
                        player.sendMerchantOffers(containerId, getOffers(), 0, trader.getVillagerXp(), trader.showProgressBar(), trader.canRestock());
                    }
                }
                super.onTake(player, stack);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, 108 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 108 + col * 18, 142));
    }

    public Merchant getTrader() {
        return trader;
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    public void setOffers(MerchantOffers offers) {
        trader.overrideOffers(offers);
    }

    public void setSelectionHint(int hint) {
        tradeContainer.setSelectionHint(hint);
    }

    /** Selecting an offer moves its payment from the player's inventory into the payment slots. */
    public void tryMoveItems(int selectedOffer) {
        MerchantOffers offers = getOffers();
        if (selectedOffer < 0 || selectedOffer >= offers.size()) return;
        // The game fills the payment slots only if both end up empty; here they are filled even
        // when one kept items.
        for (int i = 0; i < 2; i++) {
            ItemStack s = tradeContainer.getItem(i);
            if (!s.isEmpty()) {
                if (!moveItemStackTo(s, 3, 39, true)) return;
                tradeContainer.setItem(i, s);
            }
        }
        MerchantOffer offer = offers.get(selectedOffer);
        moveFromInventoryToPaymentSlot(0, offer.getCostA());
        moveFromInventoryToPaymentSlot(1, offer.getCostB());
        // The game's tryMoveItems leaves the selection hint alone; the stub sets it here.
        setSelectionHint(selectedOffer);
    }

    private void moveFromInventoryToPaymentSlot(int paymentSlot, ItemStack cost) {
        if (cost.isEmpty()) return;
        for (int i = 3; i < 39; i++) {
            ItemStack s = slots.get(i).getItem();
            // The game tests the offer's ItemCost, which allows extra components; this needs
            // identical ones.
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(cost, s)) {
                ItemStack current = tradeContainer.getItem(paymentSlot);
                int count = current.isEmpty() ? 0 : current.getCount();
                int n = Math.min(cost.getMaxStackSize() - count, s.getCount());
                if (n <= 0) break;
                ItemStack moved = s.copyWithCount(count + n);
                s.shrink(n);
                tradeContainer.setItem(paymentSlot, moved);
                if (count + n >= cost.getMaxStackSize()) break;
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.getTradingPlayer() == player;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 2) {
            if (!moveItemStackTo(stack, 3, 39, true)) return ItemStack.EMPTY;
        } else if (index < 2) {
            if (!moveItemStackTo(stack, 3, 39, false)) return ItemStack.EMPTY;
        } else if (index < 30) {
            if (!moveItemStackTo(stack, 30, 39, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 3, 30, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        // The game checks the trader for the client side and drops the items for a dead or
        // disconnected player; here they go back to the inventory.
        if (!player.level().isClientSide()) {
            ItemStack a = tradeContainer.removeItemNoUpdate(0);
            ItemStack b = tradeContainer.removeItemNoUpdate(1);
            if (!a.isEmpty()) player.getInventory().placeItemBackInInventory(a);
            if (!b.isEmpty()) player.getInventory().placeItemBackInInventory(b);
        }
    }

    /** The client's stand-in merchant: offers as received. */
    static final class ClientSideMerchant implements Merchant {
        private final Player source;
        private MerchantOffers offers = new MerchantOffers();
        private int xp;

        ClientSideMerchant(Player source) {
            this.source = source;
        }

        @Override public void setTradingPlayer(@Nullable Player player) { }
        @Override public Player getTradingPlayer() { return source; }
        @Override public MerchantOffers getOffers() { return offers; }
        @Override public void overrideOffers(MerchantOffers offers) { this.offers = offers; }
        @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
        @Override public void notifyTradeUpdated(ItemStack stack) { }
        @Override public int getVillagerXp() { return xp; }
        @Override public void overrideXp(int xp) { this.xp = xp; }
        @Override public boolean showProgressBar() { return true; }
        /**
         * This gives null, where the game's client merchant gives the villager yes sound.
         */
        @Override public SoundEvent getNotifyTradeSound() { return null; }
        @Override public boolean isClientSide() { return true; }
    }
}
