/*
 * Keeps the shared list of quest offers stored in AlvovikData and rebuilds it on a deadline.
 * refreshIfDue calls refresh once the stored refresh time has passed; refresh drops unpinned
 * offers, forgets taken offers, rolls new quests by weighted tier until the board is full, and
 * sets the next deadline. accept checks rank and hunt target, then hands a copy of the offer to
 * QuestManager and moves the original into takenOffers, from where returnOffer can put it back on
 * the board.
 */
package com.alvovik.quest;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.util.WeightedPicker;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * The bounty board: a generated selection of quests players can take. It is
 * re-rolled on a timer; pinned offers survive a refresh.
 */
public final class BountyBoard {

    private BountyBoard() {
    }

    private static final List<QuestTier> TIERS = List.of(QuestTier.values());

    /**
     * The four weights total 100. The switch expression must cover every QuestTier constant, so
     * adding a tier without a case here stops compilation.
     */
    private static int tierWeight(QuestTier tier) {
        return switch (tier) {
            case EASY -> 25;
            case NORMAL -> 40;
            case HARD -> 25;
            case ELITE -> 10;
        };
    }

    public static void refreshIfDue(MinecraftServer server) {
        AlvovikData data = AlvovikData.get(server);
        if (System.currentTimeMillis() >= data.nextBoardRefresh) {
            refresh(server);
        }
    }

    public static void refresh(MinecraftServer server) {
        AlvovikData data = AlvovikData.get(server);
        // Unpinned offers go first, so the size read two lines below counts only the pinned
        // survivors.
        data.board.removeIf(q -> !q.pinned); // pinned offers stay until someone takes them
        // Offers taken before this refresh can no longer come back, because returnOffer finds
        // nothing in takenOffers for them.
        data.takenOffers.clear();
        int pinned = data.board.size();
        RandomSource random = server.overworld().getRandom();
        QuestGenerator.Context ctx = QuestGenerator.Context.forBoard(server);
        // Pinned offers are added on top of the configured size, so they never take slots from
        // fresh offers. For example, BOARD_SIZE 6 with 2 pinned gives a target of 8, which means 6
        // new offers.
        int size = AlvovikConfig.BOARD_SIZE.get() + pinned;
        boolean huntOffered = false;
        // The loop stops after size * 2 attempts even if the board is not full. A target of 8
        // allows at most 16 tries, so a generator that keeps returning null can leave the board
        // short but cannot loop forever.
        for (int i = 0; i < size * 2 && data.board.size() < size; i++) {
            QuestTier tier = WeightedPicker.pick(TIERS, BountyBoard::tierWeight, random);
            // At most one bounty hunt per refresh.
            boolean allowHunt = !huntOffered;
            Quest q = QuestGenerator.generate(ctx, tier == null ? QuestTier.NORMAL : tier,
                    t -> t != QuestType.KILL_PLAYER || allowHunt, random);
            if (q == null) {
                continue;
            }
            if (q.type == QuestType.KILL_PLAYER) {
                huntOffered = true;
            }
            data.board.add(q);
        }
        // The next refresh is counted from now, not from the old deadline. The 60_000L literal
        // makes the product long arithmetic.
        data.nextBoardRefresh = System.currentTimeMillis() + AlvovikConfig.BOARD_REFRESH_MINUTES.get() * 60_000L;
    }

    public static long secondsUntilRefresh(MinecraftServer server) {
        AlvovikData data = AlvovikData.get(server);
        // The division truncates, so 1,500 ms left reads as 1 second; an overdue board reads 0
        // instead of a negative number.
        return Math.max(0L, (data.nextBoardRefresh - System.currentTimeMillis()) / 1000L);
    }

    /**
     * Accept a board offer interactively.
     */
    public static boolean accept(ServerPlayer player, UUID offerId, BlockPos boardPos) {
        AlvovikData data = AlvovikData.get(player.level().getServer());
        Quest offer = data.board.stream().filter(q -> q.id.equals(offerId)).findFirst().orElse(null);
        if (offer == null) {
            player.displayClientMessage(Component.translatable("alvovik.board.gone").withStyle(ChatFormatting.RED), true);
            return false;
        }
        PlayerProfile profile = QuestManager.profile(player);
        int rank = QuestManager.rank(profile);
        // Higher minRank means harder access: an offer with minRank 3 is refused to a rank-2
        // player, and the message names the rank needed.
        if (offer.minRank > rank) {
            player.displayClientMessage(Component.translatable("alvovik.board.locked", Ranks.name(offer.minRank))
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (offer.type == QuestType.KILL_PLAYER && player.getUUID().equals(offer.targetPlayer)) {
            player.displayClientMessage(Component.translatable("alvovik.board.self_hunt").withStyle(ChatFormatting.RED), true);
            return false;
        }
        // The copy is what gets edited and accepted; the untouched offer object is what later goes
        // into takenOffers, so its pinned flag and relative offsets survive a return.
        Quest quest = offer.copy(player.level().getServer().registryAccess());
        quest.source = QuestSource.BOARD;
        quest.pinned = false;
        // A relative offer stores x and z as offsets. Taken at a board at x 100 with offset 10,
        // the quest points to x 110. Only x and z are shifted, and the dimension becomes the
        // player's current one.
        if (quest.relative) {
            // Anchor relative offsets at the board the quest was taken from.
            quest.relative = false;
            quest.x += boardPos.getX();
            quest.z += boardPos.getZ();
            quest.dimension = player.level().dimension().location().toString();
        }
        // If QuestManager refuses the quest, the offer stays on the board and nothing is recorded
        // as taken.
        if (!QuestManager.accept(player, quest)) {
            return false;
        }
        data.board.remove(offer);
        data.takenOffers.put(offer.id, offer);
        return true;
    }

    /**
     * Puts a taken offer back on the board, unless it is already there.
     */
    public static void returnOffer(MinecraftServer server, UUID questId) {
        AlvovikData data = AlvovikData.get(server);
        // Removing the entry here means each take can be returned at most once.
        Quest offer = data.takenOffers.remove(questId);
        // The id check keeps a second copy of the same offer off the board if one is already
        // listed.
        if (offer != null && data.board.stream().noneMatch(q -> q.id.equals(questId))) {
            data.board.add(offer); // keeps its pinned flag and source
        }
    }
}
