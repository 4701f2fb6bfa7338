/*
 * Turns a scroll into a quest on the server. It builds a generation context for the player with
 * the scroll as source, rolls a tier from the player's rank, lets every goal type through the
 * filter, and tries to accept the result.
 */
package com.alvovik.item;

import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestGenerator;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A quest scroll: reading one gives a quest of the player's rank, which takes a quest slot. The
 * scroll is used up only when the quest was accepted.
 */
public class QuestScrollItem extends Item {

    public QuestScrollItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            QuestGenerator.Context ctx = QuestGenerator.Context.forPlayer(serverPlayer, QuestSource.SCROLL);
            Quest quest = QuestGenerator.generate(ctx,
                    QuestGenerator.randomTier(ctx.rank(), serverPlayer.getRandom(), false),
                    type -> true, serverPlayer.getRandom());
            // Generation may give null and accept may refuse; either way the use fails and the
            // scroll stays in hand.
            if (quest == null || !QuestManager.accept(serverPlayer, quest)) {
                return InteractionResultHolder.fail(stack);
            }
            // Reached only after an accepted quest, so one scroll is spent per quest; the client
            // shrinks nothing and reports success.
            stack.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
