/*
 * Shows the player's accepted quests, daily quests and community goals in one paged panel, picking
 * the list by the static tab index (0, 1 or COMMUNITY). init builds the tab buttons, an optional
 * admin button, the pager and the per-row action buttons for the visible page. drawBackdrop then
 * paints row frames and progress bars, and drawForeground writes text over them and picks a
 * hovered row for a tooltip. All three walk the same page slice from ClientData using listTop,
 * perPage and the row heights, so they must agree on those. Row actions go to the server through
 * send, and profile or community updates call rebuildWidgets to redo the layout.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientData;
import com.alvovik.client.AlvovikClient;
import com.alvovik.economy.Coins;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.quest.Quest;
import com.alvovik.quest.Ranks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The quest journal. Tabs for the accepted quests, today's dailies and the
 * server-wide community goals. Tracking, abandoning and rerolling are sent to
 * the server; switching tabs only rebuilds from the data already on the client.
 *
 * The journal key closes it again.
 */
public class JournalScreen extends AlvovikScreen {
    /**
     * Height of one quest row; frames are drawn ROW_H - 3 tall, which leaves a gap between rows.
     */
    private static final int ROW_H = 38;
    /**
     * Height of one community goal row; frames use GOAL_H - 4, and the text lines inside reach y +
     * 58.
     */
    private static final int GOAL_H = 72;
    private static final int BTN_W = 52;
    /**
     * Index of the third tab; quests() returns an empty list for it, so the quest loops do nothing
     * there.
     */
    private static final int COMMUNITY = 2;

    /** Which tab was open last. Static, so the journal reopens on the same tab. */
    private static int tab;

    public JournalScreen() {
        // The panel is 340 wide and 236 high.
        super(Component.translatable("alvovik.journal.title"), BlockPos.ZERO, 340, 236);
    }

    @Override
    public int screenId() {
        return AlvovikNetwork.SCREEN_JOURNAL;
    }

    /** The server sent a fresh snapshot: rebuild the rows, keep the tab and page. */
    @Override
    public void onProfileUpdated() {
        rebuildWidgets();
    }

    /** The community goals arrived or changed. */
    public void onCommunityUpdated() {
        // Only the community tab shows goals, so a goal update on the other tabs skips the
        // rebuild.
        if (tab == COMMUNITY) rebuildWidgets();
    }

    private List<Quest> quests() {
        // Tab 0 lists the accepted quests and tab 1 the dailies.
        return tab == 0 ? ClientData.ACTIVE : tab == 1 ? ClientData.DAILY : List.of();
    }

    private int listTop() {
        // The dailies list starts 22 pixels lower to make room for the bonus and streak lines that
        // drawForeground writes at top + 52 and top + 62.
        return top + (tab == 1 ? 74 : 52);
    }

    private int perPage() {
        int h = tab == COMMUNITY ? GOAL_H : ROW_H;
        // Rows that fit between listTop and 24 pixels above the bottom edge; with the 236 high
        // panel that is (236 - 24 - 52) / 38 = 4 quests, (236 - 24 - 74) / 38 = 3 dailies, or 160
        // / 72 = 2 goals. Math.max keeps at least one row per page.
        return Math.max(1, (top + panelH - 24 - listTop()) / h);
    }

    @Override
    protected void init() {
        super.init();

        // Three tabs share the width left beside the slot counter, each between 56 and 100 wide.
        int slotsW = font.width(
                Component.translatable("alvovik.journal.slots", ClientData.slotsUsed, ClientData.slots));
        // Example: with panelW 340 and a 60 pixel slot label, (340 - 16 - 60 - 16) / 3 = 82 pixels
        // per tab.
        int tabW = Math.max(56, Math.min(100, (panelW - 16 - slotsW - 16) / 3));
        Component[] labels = {
                Component.translatable("alvovik.journal.tab.quests", ClientData.ACTIVE.size()),
                Component.translatable("alvovik.journal.tab.daily", ClientData.dailyDone(), ClientData.DAILY.size()),
                Component.translatable("alvovik.journal.tab.community")};
        for (int i = 0; i < labels.length; i++) {
            // A per-iteration copy of i for the lambda, which cannot capture the changing loop
            // variable.
            int index = i;
            tab(labels[i], left + 8 + i * (tabW + 4), top + 30, tabW, 16, tab == i, b -> {
                tab = index;
                // Back to the first page, since the new tab's list may have fewer pages.
                page = 0;
                rebuildWidgets(); // no round trip, the snapshot is already here
            });
        }

        // Admin button, only for players with permission level 2.
        if (minecraft != null && minecraft.player != null && minecraft.player.hasPermissions(2)) {
            button(Component.translatable("alvovik.admin.button"),
                    left + 8, top + panelH - 20, 56, 14,
                    b -> send(ServerActions.ADMIN_OPEN, new CompoundTag()));
        }

        // Community goals have no row buttons.
        if (tab == COMMUNITY) {
            // The goals still need the pager; returning here skips the quest row buttons.
            pager(ClientData.COMMUNITY.size(), perPage());
            return;
        }

        List<Quest> quests = quests();
        int per = perPage();
        pager(quests.size(), per);

        int y = listTop();
        // The visible slice: indices page * per up to (page + 1) * per, clamped by Math.min on the
        // last, shorter page.
        for (int i = page * per; i < Math.min(quests.size(), (page + 1) * per); i++) {
            Quest q = quests.get(i);
            // Completed quests get no buttons but still take a row, so y advances for them too.
            if (!q.completed) addRowButtons(q, left + panelW - 12 - BTN_W, y);
            y += ROW_H;
        }
    }

    /**
     * Places two stacked buttons at y + 3 and y + 19 in the strip right of the text; each sends
     * the quest id under "quest". The second button depends on the tab: abandon on tab 0, reroll
     * on the dailies.
     */
    private void addRowButtons(Quest q, int bx, int y) {
        // Track toggle on both tabs.
        button(Component.translatable(q.tracked ? "alvovik.journal.untrack" : "alvovik.journal.track"),
                bx, y + 3, BTN_W, 14,
                b -> send(ServerActions.TRACK, uuidArg("quest", q.id)));

        Component rerollHint = Component.translatable("alvovik.journal.reroll_hint",
                Coins.text(ClientData.rerollCost));

        if (tab == 0) {
            button(Component.translatable("alvovik.journal.abandon"),
                    bx, y + 19, BTN_W, 14,
                    b -> send(ServerActions.ABANDON, uuidArg("quest", q.id)));
        } else {
            // Dailies are rerolled instead of abandoned; the hint shows the cost.
            button(Component.translatable("alvovik.journal.reroll"), rerollHint,
                    bx, y + 19, BTN_W, 14,
                    b -> send(ServerActions.REROLL, uuidArg("quest", q.id)));
        }
    }

    // === Rendering ==============================================================

    /** Rows and bars are painted here, beneath the foreground text. */
    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        // Community frames use the same rectangle that drawGoals tests for hover; the bar turns
        // green once a goal is completed.
        if (tab == COMMUNITY) {
            int per = perPage(), y = listTop();
            List<ClientData.Goal> goals = ClientData.COMMUNITY;
            for (int i = page * per; i < Math.min(goals.size(), (page + 1) * per); i++) {
                ClientData.Goal goal = goals.get(i);
                Ui.row(g, left + 8, y, panelW - 16, GOAL_H - 4,
                        Ui.inside(mouseX, mouseY, left + 8, y, panelW - 16, GOAL_H - 4));
                Ui.bar(g, left + 13, y + 27, panelW - 26, 5, goal.fraction(),
                        goal.completed() ? Ui.GREEN : Ui.GOLD);
                y += GOAL_H;
            }
            // The rank bar is drawn on every tab, so it runs before the early return.
            drawRankBar(g);
            return;
        }

        List<Quest> quests = quests();
        int per = perPage(), y = listTop();
        for (int i = page * per; i < Math.min(quests.size(), (page + 1) * per); i++) {
            Ui.row(g, left + 8, y, panelW - 16, ROW_H - 3,
                    Ui.inside(mouseX, mouseY, left + 8, y, panelW - 16, ROW_H - 3));
            Quest q = quests.get(i);
            // The 70 pixel bar sits below the text at y + 27; drawForeground shifts the status
            // text right by 74 whenever this bar is drawn.
            if (Ui.showsBar(q) && !q.completed) {
                Ui.bar(g, left + 13, y + 27, 70, 4, q.progressFraction(), Ui.color(q.tier));
            }
            y += ROW_H;
        }
        drawRankBar(g);
    }

    private void drawRankBar(GuiGraphics g) {
        // With rankNext at zero or below the header shows renown without a target, and no bar is
        // drawn.
        if (ClientData.rankNext <= 0) return;
        // Progress through the current rank: with floor 100, next 300 and renown 200 this is 100 /
        // 200 = 0.5. Math.max keeps the divisor at least 1 when next equals floor.
        float f = (float) (ClientData.renown - ClientData.rankFloor)
                / Math.max(1, ClientData.rankNext - ClientData.rankFloor);
        Ui.bar(g, left + panelW - 108, top + 19, 100, 3, f, Ui.PURPLE);
    }

    /** The community rows: progress, who helped, and what the work is worth. */
    private ClientData.Goal drawGoals(GuiGraphics g, int mouseX, int mouseY) {
        List<ClientData.Goal> goals = ClientData.COMMUNITY;
        if (goals.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("alvovik.goal.none"),
                    left + panelW / 2, listTop() + 30, Ui.DIM);
            return null;
        }

        int per = perPage(), y = listTop(), x = left + 13, w = panelW - 26;
        ClientData.Goal hovered = null;
        for (int i = page * per; i < Math.min(goals.size(), (page + 1) * per); i++) {
            ClientData.Goal goal = goals.get(i);
            Component state = goal.completed()
                    ? Component.translatable("alvovik.goal.done").withStyle(ChatFormatting.GREEN)
                    : Component.literal("⌛ " + Ui.longDuration(goal.secondsLeft()));
            Ui.text(g, font, goal.title().copy().withStyle(ChatFormatting.GOLD),
                    x, y + 4, w - font.width(state) - 6, Ui.TEXT);
            Ui.rightText(g, font, state, x + w, y + 4, Ui.SUB);

            Ui.text(g, font, goal.objective(), x, y + 15, w, Ui.TEXT);

            // Progress count and percentage, and the number of helpers.
            int percent = Math.round(goal.fraction() * 100F);
            Ui.text(g, font, Component.literal(
                            goal.progress() + "/" + goal.amount() + "  (" + percent + "%)"),
                    x, y + 36, Ui.SUB);
            Ui.rightText(g, font,
                    Component.translatable("alvovik.goal.helpers", goal.helpers()), x + w, y + 36, Ui.SUB);

            // Own contribution, with a check mark once rewarded.
            Component you = Component.translatable("alvovik.goal.you", goal.mine())
                    .withStyle(goal.mine() > 0 ? ChatFormatting.WHITE : ChatFormatting.GRAY);
            if (goal.rewarded()) you = you.copy().append(
                    Component.literal(" ✔").withStyle(ChatFormatting.GREEN));
            Component line = you.copy()
                    .append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Ui.rewardLine(goal.reward()));
            Ui.text(g, font, line, x, y + 47, w, Ui.TEXT);

            if (!goal.top().isEmpty()) {
                // Builds a line such as "name 12, name 7" from the top helpers, with a comma only
                // between entries.
                StringBuilder top = new StringBuilder();
                for (ClientData.Helper h : goal.top()) {
                    if (!top.isEmpty()) top.append(", ");
                    top.append(h.name()).append(' ').append(h.count());
                }
                Ui.text(g, font, Component.translatable("alvovik.goal.top", top.toString()),
                        x, y + 58, w, Ui.DIM);
            }
            // The hover test uses the same rectangle as the frame painted in drawBackdrop.
            if (Ui.inside(mouseX, mouseY, left + 8, y, panelW - 16, GOAL_H - 4)) hovered = goal;
            y += GOAL_H;
        }
        drawPageNumber(g, goals.size(), per);
        return hovered;
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        Ui.text(g, font, title, left + 8, top + 8, Ui.GOLD);

        // With a next rank the header reads renown/next, otherwise just the renown total.
        Component rank = Ranks.name(ClientData.rank).append(ClientData.rankNext > 0
                ? Component.literal("  " + ClientData.renown + "/" + ClientData.rankNext + " ★")
                : Component.literal("  " + ClientData.renown + " ★"));
        Ui.rightText(g, font, rank, left + panelW - 8, top + 8, Ui.PURPLE);

        // Stored balance and coins carried.
        long carried = minecraft.player == null ? 0L : Coins.count(minecraft.player);
        Ui.text(g, font, Component.translatable("alvovik.journal.money",
                        Coins.text(ClientData.balance), Coins.text(carried)),
                left + 8, top + 19, Ui.SUB);
        Ui.rightText(g, font,
                Component.translatable("alvovik.journal.slots", ClientData.slotsUsed, ClientData.slots),
                left + panelW - 8, top + 34, Ui.SUB);

        // The community tab draws its own rows and tooltip and returns before the quest code.
        if (tab == COMMUNITY) {
            ClientData.Goal hovered = drawGoals(g, mouseX, mouseY);
            if (hovered != null) {
                List<Component> tip = new ArrayList<>();
                tip.add(hovered.title().copy().withStyle(ChatFormatting.GOLD));
                tip.add(hovered.objective().copy().withStyle(ChatFormatting.WHITE));
                tip.addAll(Ui.rewardLines(hovered.reward()));
                g.renderComponentTooltip(font, tip, mouseX, mouseY);
            }
            return;
        }

        // The bonus and streak lines fill the 22 extra pixels that listTop reserves on the dailies
        // tab.
        if (tab == 1) {
            Component bonus = ClientData.bonusClaimed
                    ? Component.translatable("alvovik.journal.daily_claimed")
                    : Component.translatable("alvovik.journal.daily_info",
                    Coins.text(ClientData.bonusCoins), ClientData.bonusRenown);
            Ui.text(g, font, bonus, left + 10, top + 52, panelW - 20, Ui.TEXT);
            Ui.text(g, font, Component.translatable("alvovik.journal.daily_streak",
                            ClientData.streak, Ui.duration(ClientData.resetSecondsLeft())),
                    left + 10, top + 62, panelW - 20, Ui.SUB);
        }

        List<Quest> quests = quests();
        // With no quests the placeholder is drawn and the loop below runs zero times.
        if (quests.isEmpty()) {
            g.drawCenteredString(font,
                    Component.translatable(tab == 0 ? "alvovik.journal.empty" : "alvovik.journal.empty_daily"),
                    left + panelW / 2, listTop() + 30, Ui.DIM);
        }

        int per = perPage(), y = listTop();
        // Text width leaves room for the buttons: with panelW 340 this is 340 - 16 - 52 - 34 = 238
        // pixels.
        int textW = panelW - 16 - BTN_W - 34;
        Quest hovered = null;

        for (int i = page * per; i < Math.min(quests.size(), (page + 1) * per); i++) {
            Quest q = quests.get(i);
            int x = left + 13;

            Component head = Ui.tierLabel(q.tier).append(" ")
                    .append(q.title().withStyle(q.completed ? ChatFormatting.GRAY : ChatFormatting.WHITE));
            // The heading is clipped 40 pixels short so the right-aligned time left at x + textW
            // has room.
            Ui.text(g, font, head, x, y + 4, textW - 40, Ui.TEXT);

            String time = q.completed ? "" : Ui.timeLeft(q);
            if (!time.isEmpty()) Ui.rightText(g, font, Component.literal(time), x + textW, y + 4, Ui.SUB);

            Ui.text(g, font, q.objective(), x, y + 15, textW,
                    q.completed ? Ui.DIM : Ui.SUB);

            // Status text moves 74 pixels right to clear the 70 pixel progress bar drawn
            // underneath.
            int statusX = Ui.showsBar(q) && !q.completed ? x + 74 : x;
            Component status = Ui.status(q, minecraft.player).append(Component.literal("  "))
                    .append(Ui.rewardLine(q));
            Ui.text(g, font, status, statusX, y + 26, textW - (statusX - x), Ui.TEXT);

            // The hover area ends at textW + 10, before the buttons, so hovering a button shows no
            // quest tooltip.
            if (Ui.inside(mouseX, mouseY, left + 8, y, textW + 10, ROW_H - 3)) hovered = q;
            y += ROW_H;
        }

        drawPageNumber(g, quests.size(), per);

        // The tooltip is drawn after all rows so it covers them.
        if (hovered != null) {
            g.renderComponentTooltip(font, Ui.tooltip(hovered), mouseX, mouseY);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The journal key also closes the screen.
        if (AlvovikClient.JOURNAL_KEY.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
