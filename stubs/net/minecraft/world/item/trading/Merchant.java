// Stand-in for Minecraft 1.21.1: Merchant, something a player can trade with.
package net.minecraft.world.item.trading;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void setTradingPlayer(@Nullable Player player);

    @Nullable
    Player getTradingPlayer();

    MerchantOffers getOffers();

    default boolean isTrading() {
        return getTradingPlayer() != null;
    }

    void overrideOffers(MerchantOffers offers);

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    int getVillagerXp();

    void overrideXp(int xp);

    boolean showProgressBar();

    SoundEvent getNotifyTradeSound();

    default boolean canRestock() {
        return false;
    }

    boolean isClientSide();

    /** Opens a merchant menu over this merchant's offers for the player. */
    default void openTradingScreen(Player player, Component title, int level) {
        OptionalInt id = player.openMenu(new SimpleMenuProvider((i, inventory, p) -> new MerchantMenu(i, inventory, this), title));
        if (id.isPresent()) {
            MerchantOffers offers = getOffers();
            if (!offers.isEmpty()) {
                player.sendMerchantOffers(id.getAsInt(), offers, level, getVillagerXp(), showProgressBar(), canRestock());
            }
        }
    }
}
