/*
 * Opens the journal screen on the server when the item is used, passing the holder's own block
 * position. The client only reports success.
 */
package com.alvovik.item;

import com.alvovik.network.AlvovikNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The quest journal: using it opens the journal screen, as {@code /alvovik journal} does. */
public class QuestJournalItem extends Item {

    public QuestJournalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            AlvovikNetwork.openScreen(serverPlayer, AlvovikNetwork.SCREEN_JOURNAL, serverPlayer.blockPosition(), true);
        }
        // The same stack is handed back untouched, so using the journal never uses it up.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
