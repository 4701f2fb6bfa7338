/*
 * Defines a single-use pouch that pays coins when used. withCoins can stamp an exact amount into
 * the POUCH_COINS data component. On use, the server reads that amount or rolls one when it is
 * absent, removes one pouch from the held stack, credits the player through Coins.give and shows
 * the amount. The tooltip shows either the stamped amount or a line saying the contents are
 * random.
 */
package com.alvovik.item;

import com.alvovik.economy.Coins;
import com.alvovik.registry.ModDataComponents;
import com.alvovik.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A sealed coin pouch: right click to tear it open and take the coins. A pouch
 * without a stamped amount rolls between 10 and 60 coins when opened.
 */
public class CoinPouchItem extends Item {

    public CoinPouchItem(Properties properties) {
        super(properties);
    }

    /** A pouch stamped with an exact amount. */
    public static ItemStack withCoins(int coins) {
        // Builds one pouch of the registered COIN_POUCH item and stores the amount as given, with
        // no range check, so zero or negative values are kept.
        ItemStack stack = new ItemStack(ModItems.COIN_POUCH.get());
        stack.set(ModDataComponents.POUCH_COINS.get(), coins);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            Integer stored = stack.get(ModDataComponents.POUCH_COINS.get());
            // nextInt(51) yields 0 to 50, so an unstamped pouch pays 10 to 60 inclusive; the roll
            // happens only when the pouch is opened, not when it is created.
            int coins = stored != null ? stored : 10 + serverPlayer.getRandom().nextInt(51);
            // Only one pouch from the held stack is used up per use, and it is removed before the
            // coins are credited.
            stack.shrink(1);
            Coins.give(serverPlayer, coins);
            serverPlayer.displayClientMessage(Component.translatable(
                    "item.alvovik.coin_pouch.opened", Coins.text(coins)), true);
            serverPlayer.playSound(SoundEvents.BUNDLE_DROP_CONTENTS, 1.0F, 1.0F);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Integer stored = stack.get(ModDataComponents.POUCH_COINS.get());
        // The component's presence alone picks the line, so a stamped value of 0 still shows the
        // exact-amount text.
        tooltip.add(stored != null
                ? Component.translatable("item.alvovik.coin_pouch.contains", Coins.format(stored))
                        .withStyle(ChatFormatting.GOLD)
                : Component.translatable("item.alvovik.coin_pouch.random").withStyle(ChatFormatting.GOLD));
    }
}
