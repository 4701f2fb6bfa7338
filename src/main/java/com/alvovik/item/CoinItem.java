/*
 * Defines a stacking currency item bound to one Coin denomination. When the player uses it while
 * sneaking, the server calls Coins.condense for that player, shows the returned total in the
 * action bar and plays a chain sound. The client only returns the sided success result. The
 * tooltip shows the denomination's value, and for stacks of two or more it adds the value
 * multiplied by the stack count.
 */
package com.alvovik.item;

import com.alvovik.economy.Coin;
import com.alvovik.economy.Coins;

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
 * One denomination of the coin currency. Coins are ordinary stacking items.
 * Using one while sneaking condenses the player's coins.
 */
public class CoinItem extends Item {

    /**
     * Denomination this item represents; coin.value feeds both tooltip lines.
     */
    private final Coin coin;

    public CoinItem(Coin coin, Properties properties) {
        super(properties);
        this.coin = coin;
    }

    public Coin coin() {
        return coin;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only sneaking use condenses; a plain use does nothing.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        // Condensing, messaging and the sound run only on the server copy of this call; the client
        // skips straight to the shared return below.
        if (player instanceof ServerPlayer serverPlayer) {
            long total = Coins.condense(serverPlayer);
            serverPlayer.displayClientMessage(Component.translatable(
                    "alvovik.coin.condensed", Coins.text(total)), true);
            serverPlayer.playSound(SoundEvents.CHAIN_PLACE, 0.6F, 1.6F);
        }
        // The held stack is returned as it was; any change to the player's coins comes from
        // Coins.condense, not from shrinking this stack.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.alvovik.coin.value", Coins.format(coin.value))
                .withStyle(ChatFormatting.GOLD));
        // A single coin gets only the per-coin line; for example, 8 coins of value 5 add a second,
        // gray line showing 40.
        if (stack.getCount() > 1) {
            tooltip.add(Component.translatable("item.alvovik.coin.stack_value",
                            Coins.format(coin.value * stack.getCount()))
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
