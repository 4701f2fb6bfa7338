/*
 * Shows two tabs in one panel: quest offers taken from server-pushed screen data, and the player's
 * own deliveries read from ClientData. Each tab is a paged list of rows with one action button per
 * row. read fills the offer list and stamps when the refresh countdown arrived. init then builds
 * the tab buttons and either the accept or the hand-in buttons for the current page, while
 * drawBackdrop and drawForeground walk the same page slice to paint row backgrounds, progress
 * bars, text and a hover tooltip. Widgets are rebuilt on new screen data, a profile update, or a
 * tab or page change, so button enabled states follow the latest ClientData values.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientData;
import com.alvovik.data.PlayerProfile;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.quest.Targets;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The quest board: offers the player may accept, and the player's own quests waiting to be
 * handed in. Opens on the deliveries tab when one is ready.
 */
public class QuestBoardScreen extends AlvovikScreen {
    /**
     * Pixel height of one list row; row backgrounds and hover areas use ROW_H - 3, leaving a
     * 3-pixel gap between rows.
     */
    private static final int ROW_H = 38;
    private static final int BTN_W = 56;
    /**
     * Offset from the panel's left edge where delivery text starts; the delivery item icon is
     * drawn 21 pixels further left, and offer text starts at that icon position.
     */
    private static final int TEXT_X = 34;

    /**
     * Tab indices match the label array order in init, so the loop index doubles as the tab value.
     */
    private static final int QUESTS = 0;
    private static final int DELIVERIES = 1;

    private final List<Quest> offers = new ArrayList<>();
    /**
     * Countdown in seconds as sent by the server; paired with receivedAt so drawOffers can show
     * time remaining without further packets.
     */
    private long refreshSeconds;
    private long receivedAt;
    /**
     * Evaluated once per screen instance, so later widget rebuilds keep whichever tab the player
     * picked.
     */
    private int tab = ClientData.deliveryReady() ? DELIVERIES : QUESTS;

    public QuestBoardScreen(BlockPos pos, CompoundTag data) {
        super(Component.translatable("block.alvovik.quest_board"), pos, 320, 220);
        // Offers are loaded before init runs, so the first layout already sees the offer count for
        // the tab label.
        read(data);
    }

    @Override
    public int screenId() {
        return AlvovikNetwork.SCREEN_QUEST_BOARD;
    }

    @Override
    public void onProfileUpdated() {
        rebuildWidgets();
    }

    @Override
    public void onScreenData(CompoundTag data) {
        read(data);
        rebuildWidgets();
    }

    private void read(CompoundTag data) {
        // Cleared first so that, with no connection, the list ends up empty rather than holding
        // stale offers; the connection's registry access is needed to decode quests.
        offers.clear();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            PlayerProfile.loadQuests(Tags.list(data, "offers"), offers, connection.registryAccess());
        }
        refreshSeconds = Tags.lng(data, "refreshSeconds", 0L);
        // Wall-clock milliseconds at receipt. Example at 388: refreshSeconds 120 and 45,500 ms
        // elapsed gives 45,500 / 1000 = 45, so 75 is shown; the result is clamped at 0.
        receivedAt = System.currentTimeMillis();
    }

    /**
     * False when no client player exists; otherwise true only if the quest targets the local
     * player's UUID.
     */
    private boolean isMe(Quest q) {
        return minecraft != null
                && minecraft.player != null
                && minecraft.player.getUUID().equals(q.targetPlayer);
    }

    private int listTop() {
        return top + 40;
    }

    private int perPage() {
        // Rows that fit between the list top and 24 pixels above the panel bottom, at least 1.
        // Example: panelH 220 gives (220 - 24 - 40) / 38 = 4 rows.
        return Math.max(1, (top + panelH - 24 - listTop()) / ROW_H);
    }

    @Override
    protected void init() {
        super.init();
        List<Quest> deliveries = ClientData.deliveries();
        Component[] labels = {
            Component.translatable("alvovik.quest_board.tab.quests", offers.size()),
            Component.translatable("alvovik.quest_board.tab.deliveries", deliveries.size())
        };
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // Tabs are spaced 100 pixels apart with width 96; clicking resets page to 0 because
            // the other list may have fewer pages.
            tab(labels[i], left + 8 + i * 100, top + 20, 96, 16, tab == i, b -> {
                tab = index;
                page = 0;
                rebuildWidgets();
            });
        }
        if (tab == QUESTS) {
            initOffers();
        } else {
            initDeliveries(deliveries);
        }
    }

    private void initOffers() {
        int per = perPage();
        // pager clamps page before the loop below reads it, so the slice start never exceeds the
        // list size.
        pager(offers.size(), per);

        int y = listTop();
        // Page slice from page * per up to min(size, (page + 1) * per); with page 1, per 4 and 6
        // offers this covers indices 4 and 5.
        for (int i = page * per; i < Math.min(offers.size(), (page + 1) * per); i++) {
            Quest q = offers.get(i);
            Button accept = button(
                    Component.translatable("alvovik.board.accept"),
                    left + panelW - 12 - BTN_W,
                    y + 10,
                    BTN_W,
                    16,
                    b -> send(ServerActions.BOARD_ACCEPT, uuidArg("offer", q.id)));
            // Accept is enabled only when the player's rank meets the minimum, the quest does not
            // target the player, and a quest slot is free.
            accept.active = q.minRank <= ClientData.rank && !isMe(q) && ClientData.slotsUsed < ClientData.slots;
            y += ROW_H;
        }
    }

    private void initDeliveries(List<Quest> deliveries) {
        int per = perPage();
        pager(deliveries.size(), per);

        int y = listTop();
        for (int i = page * per; i < Math.min(deliveries.size(), (page + 1) * per); i++) {
            Quest q = deliveries.get(i);
            Button handIn = button(
                    Component.translatable("alvovik.journal.hand_in"),
                    left + panelW - 12 - BTN_W,
                    y + 10,
                    BTN_W,
                    16,
                    b -> send(ServerActions.HAND_IN, uuidArg("quest", q.id)));
            handIn.active = q.isReady();
            y += ROW_H;
        }

        // The hand-in-all button appears only when more than one delivery is ready; its width is
        // the label width plus 16, right-aligned in the title row.
        long ready = deliveries.stream().filter(Quest::isReady).count();
        if (ready > 1) {
            Component all = Component.translatable("alvovik.quest_board.hand_in_all", ready);
            int w = font.width(all) + 16;
            button(all, left + panelW - 8 - w, top + 5, w, 14, b -> send(ServerActions.HAND_IN_ALL, new CompoundTag()));
        }
    }

    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        // Uses the same list and page slice as init, so backgrounds line up with the buttons;
        // deliveries are re-read from ClientData each frame.
        List<Quest> rows = tab == QUESTS ? offers : ClientData.deliveries();
        int per = perPage();
        int y = listTop();
        for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
            Ui.row(g, left + 8, y, panelW - 16, ROW_H - 3, Ui.inside(mouseX, mouseY, left + 8, y, panelW - 16, ROW_H - 3));
            if (tab == DELIVERIES) {
                Quest q = rows.get(i);
                // A 70×4 progress bar under the row text, green when ready and otherwise coloured
                // by tier.
                Ui.bar(
                        g,
                        left + TEXT_X,
                        y + 27,
                        70,
                        4,
                        q.progressFraction(),
                        q.isReady() ? Ui.GREEN : Ui.color(q.tier));
            }
            y += ROW_H;
        }
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        Ui.text(g, font, title, left + 8, top + 8, Ui.GOLD);
        if (tab == QUESTS) {
            drawOffers(g, mouseX, mouseY);
        } else {
            drawDeliveries(g, mouseX, mouseY);
        }
    }

    private void drawOffers(GuiGraphics g, int mouseX, int mouseY) {
        long secs = Math.max(0, refreshSeconds - (System.currentTimeMillis() - receivedAt) / 1000);
        Ui.rightText(
                g,
                font,
                Component.translatable("alvovik.board.refresh", Ui.duration(secs)),
                left + panelW - 8,
                top + 8,
                Ui.SUB);
        Ui.rightText(
                g,
                font,
                Component.translatable("alvovik.journal.slots", ClientData.slotsUsed, ClientData.slots),
                left + panelW - 8,
                top + 24,
                Ui.SUB);

        if (offers.isEmpty()) {
            g.drawCenteredString(
                    font,
                    Component.translatable("alvovik.quest_board.empty"),
                    left + panelW / 2,
                    listTop() + 30,
                    Ui.DIM);
            return;
        }

        int per = perPage();
        int y = listTop();
        // Text width leaves room for the side margins, the button and a 16-pixel gap.
        int textW = panelW - 16 - BTN_W - 16;
        Quest hovered = null;

        for (int i = page * per; i < Math.min(offers.size(), (page + 1) * per); i++) {
            Quest q = offers.get(i);
            // Offers have no item icon, so their text starts where delivery icons are drawn.
            int x = left + TEXT_X - 21;

            Component head = Ui.tierLabel(q.tier)
                    .append(" ")
                    .append(q.title().withStyle(q.pinned ? ChatFormatting.GOLD : ChatFormatting.WHITE));
            // The heading is clipped 50 pixels short to leave room for the time limit; ticksLeft /
            // 20 converts game ticks to seconds.
            Ui.text(g, font, head, x, y + 4, textW - 50, Ui.TEXT);
            if (q.hasTimeLimit()) {
                Ui.rightText(g, font, Component.literal(Ui.shortDuration(q.ticksLeft / 20)), x + textW, y + 4, Ui.SUB);
            }
            Ui.text(g, font, q.objective(), x, y + 15, textW, Ui.SUB);

            Component last;
            // The third line shows, in priority order: a missing rank, a kill quest aimed at the
            // player, or else the reward.
            if (q.minRank > ClientData.rank) {
                last = Component.translatable("alvovik.board.requires", Ranks.name(q.minRank))
                        .withStyle(ChatFormatting.RED);
            } else if (q.type == QuestType.KILL_PLAYER && isMe(q)) {
                last = Component.translatable("alvovik.board.its_you").withStyle(ChatFormatting.RED);
            } else {
                last = Ui.rewardLine(q);
            }
            Ui.text(g, font, last, x, y + 26, textW, Ui.TEXT);

            if (Ui.inside(mouseX, mouseY, left + 8, y, textW + 10, ROW_H - 3)) {
                hovered = q;
            }
            y += ROW_H;
        }

        drawPageNumber(g, offers.size(), per);
        if (hovered != null) {
            g.renderComponentTooltip(font, Ui.tooltip(hovered), mouseX, mouseY);
        }
    }

    private void drawDeliveries(GuiGraphics g, int mouseX, int mouseY) {
        List<Quest> deliveries = ClientData.deliveries();
        if (deliveries.isEmpty()) {
            g.drawCenteredString(
                    font,
                    Component.translatable("alvovik.quest_board.no_deliveries"),
                    left + panelW / 2,
                    listTop() + 30,
                    Ui.DIM);
            return;
        }

        int per = perPage();
        int y = listTop();
        int textW = panelW - 16 - BTN_W - TEXT_X;
        // Whole seconds since Util.getMillis, passed to Targets.itemIcon so a target's icon can
        // change once per second.
        int cycle = (int) (Util.getMillis() / 1000);
        Quest hovered = null;

        for (int i = page * per; i < Math.min(deliveries.size(), (page + 1) * per); i++) {
            Quest q = deliveries.get(i);

            ItemStack icon = Targets.itemIcon(q.target, cycle);
            if (!icon.isEmpty()) {
                g.renderItem(icon, left + TEXT_X - 21, y + 9);
            }

            int x = left + TEXT_X;
            Component head = Ui.tierLabel(q.tier)
                    .append(" ")
                    .append(q.title().withStyle(ChatFormatting.WHITE));
            String time = Ui.timeLeft(q);
            // The heading width shrinks by the time text plus 6 pixels so the title never runs
            // under the right-aligned time.
            Ui.text(g, font, head, x, y + 4, textW - font.width(time) - 6, Ui.TEXT);
            if (!time.isEmpty()) {
                Ui.rightText(g, font, Component.literal(time), x + textW, y + 4, Ui.SUB);
            }
            Ui.text(g, font, q.objective(), x, y + 15, textW, Ui.SUB);

            MutableComponent status = q.isReady()
                    ? Component.translatable("alvovik.quest_board.ready", q.progressText())
                            .withStyle(ChatFormatting.GREEN)
                    : Ui.status(q, minecraft.player);
            // Status and reward share one line starting 74 pixels in, just past the 70-pixel
            // progress bar drawn in drawBackdrop.
            Ui.text(
                    g,
                    font,
                    status.append(Component.literal("  ")).append(Ui.rewardLine(q)),
                    x + 74,
                    y + 26,
                    textW - 74,
                    Ui.TEXT);

            if (Ui.inside(mouseX, mouseY, left + 8, y, textW + TEXT_X - 8, ROW_H - 3)) {
                hovered = q;
            }
            y += ROW_H;
        }

        drawPageNumber(g, deliveries.size(), per);
        if (hovered != null) {
            g.renderComponentTooltip(font, Ui.tooltip(hovered), mouseX, mouseY);
        }
    }
}
