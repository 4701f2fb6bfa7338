/*
 * Gives survival players a single easy TRAVEL quest with source INTRO that directs them to the
 * quest board, and completes it when the board is opened. The profile flag introBoard marks the
 * guidance as finished, after which ensure does nothing.
 */
package com.alvovik.quest;

import com.alvovik.data.PlayerProfile;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;

/** Guides brand-new players to the quest board. */
public final class IntroQuest {
    private IntroQuest() {}

    /** Adds the first guidance once. Returns true when its state changed and should be synced. */
    public static boolean ensure(ServerPlayer player) {
        PlayerProfile profile = QuestManager.profile(player);
        if (profile.introBoard) return false;
        Quest current = null;
        for (Quest q : profile.active) if (q.source == QuestSource.INTRO) { current = q; break; }
        // Outside survival, any existing intro quest is removed and none is added; the result is
        // true only if something was removed.
        if (!player.gameMode.isSurvival()) return current != null && profile.active.remove(current);
        if (current != null) return false;

        Quest quest = new Quest();
        quest.type = QuestType.TRAVEL;
        quest.tier = QuestTier.EASY;
        quest.source = QuestSource.INTRO;
        quest.titleKey = "alvovik.intro.board.title";
        quest.amount = 1;
        quest.relative = true;
        quest.tracked = true;
        quest.reward.coins = 25;
        quest.reward.renown = 1;
        profile.active.add(quest);
        return true;
    }

    public static void onBoardOpened(ServerPlayer player) {
        PlayerProfile profile = QuestManager.profile(player);
        // In other game modes the flag stays unset, so the guidance can still be given after a
        // return to survival.
        if (profile.introBoard || !player.gameMode.isSurvival()) return;
        profile.introBoard = true;
        // Iterating a copy keeps the loop unaffected if complete changes profile.active.
        for (Quest quest : new ArrayList<>(profile.active)) {
            if (quest.source == QuestSource.INTRO) QuestManager.complete(player, profile, quest);
        }
    }
}
