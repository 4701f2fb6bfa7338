/*
 * HUD layer drawing a translucent panel that lists tracked quests from ClientData.tracked, capped
 * by TRACKER_MAX, at the configured corner. Each quest takes a 22-pixel row with two lines. The
 * first line shows the coloured title, with the remaining time on the right. The second line shows
 * a detail, with a progress count on the right. The detail is the live status for travel and
 * player-kill quests, a hand-in hint for ready gather quests, and otherwise the objective. Nothing
 * is drawn when the GUI is hidden, the debug screen is open, no player exists, the tracker is off,
 * or no quest is tracked.
 */
package com.alvovik.client;

import com.alvovik.client.screen.Ui;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestType;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;

/**
 * The tracked quests, drawn on screen where {@link AlvovikClientConfig#TRACKER_POSITION} says.
 */
public class QuestHud implements LayeredDraw.Layer {
    /**
     * Panel width. The text limits of 160 and 156, starting at x + 4 and x + 8, both end 4 pixels
     * short of the right edge.
     */
    private static final int WIDTH = 168;
    private static final int QUEST_H = 22;

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null || mc.getDebugOverlay().showDebugScreen()
                || !AlvovikClientConfig.SHOW_TRACKER.get()) {
            return;
        }
        List<Quest> quests = ClientData.tracked(AlvovikClientConfig.TRACKER_MAX.get());
        if (quests.isEmpty()) {
            return;
        }

        Font font = mc.font;
        // Example: three quests give a panel 3 × 22 + 4 = 70 pixels tall.
        int height = quests.size() * QUEST_H + 4;
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        // Example: on a 320-wide scaled screen, a right-side corner puts the panel at x = 320 -
        // 168 - 4 = 148.
        int x = switch (AlvovikClientConfig.TRACKER_POSITION.get()) {
            case TOP_RIGHT, MIDDLE_RIGHT -> screenWidth - WIDTH - 4;
            default -> 4;
        };
        int y = switch (AlvovikClientConfig.TRACKER_POSITION.get()) {
            // Example: a 240-high screen and a 70-pixel panel give y = 85.
            case MIDDLE_LEFT, MIDDLE_RIGHT -> (screenHeight - height) / 2;
            default -> 4;
        };
        // An alpha of 0x88 makes the black backing roughly half opaque.
        g.fill(x, y, x + WIDTH, y + height, 0x88000000);

        int ty = y + 3;
        for (Quest q : quests) {
            String time = Ui.timeLeft(q);
            // The title and the time share one line; the title leaves room for the time and a gap.
            int timeWidth = time.isEmpty() ? 0 : font.width(time) + 4;
            g.drawString(font, Ui.ellipsize(font, q.title().withStyle(q.tier.color), 160 - timeWidth),
                    x + 4, ty, Ui.TEXT, true);
            if (!time.isEmpty()) {
                g.drawString(font, time, x + WIDTH - 4 - font.width(time), ty, Ui.DIM, true);
            }

            // Travel and player-kill quests show their live status instead of the objective.
            boolean showStatus = q.type == QuestType.TRAVEL || q.type == QuestType.KILL_PLAYER;
            boolean deliver = q.type == QuestType.GATHER && q.isReady();
            Component detail = showStatus ? Ui.status(q, mc.player)
                    : deliver ? Component.translatable("alvovik.hud.to_board") : q.objective();
            // The progress count sits at the right end of the detail line.
            String progress = !showStatus && (q.amount > 1 || q.type == QuestType.GATHER) ? q.progressText() : "";
            int progressWidth = progress.isEmpty() ? 0 : font.width(progress) + 6;
            g.drawString(font, Ui.ellipsize(font, detail, 156 - progressWidth), x + 8, ty + 10, Ui.SUB, true);
            if (!progress.isEmpty()) {
                // The count turns green once the quest is ready, and stays gold until then.
                g.drawString(font, progress, x + WIDTH - 4 - font.width(progress), ty + 10,
                        q.isReady() ? Ui.GREEN : Ui.GOLD, true);
            }
            ty += QUEST_H;
        }
    }

}
