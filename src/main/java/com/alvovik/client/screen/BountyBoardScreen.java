/*
 * Shows the bounty board's offers and wanted list from server data, on two tabs that share the
 * inherited page index. read rebuilds the offers through PlayerProfile.loadQuests and the wanted
 * entries from their tags, and onScreenData and onProfileUpdated then rebuild the widgets. init
 * creates the tabs, the pager, and either one accept button per visible offer or the posting
 * controls. drawBackdrop and drawForeground walk the same page range with the same row height, so
 * the drawn rows line up with the buttons. tab is static, so the chosen tab is remembered the next
 * time any board is opened.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientData;
import com.alvovik.data.PlayerProfile;
import com.alvovik.economy.Coins;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** The board: current offers, and the wanted list with bounty posting. */
public class BountyBoardScreen extends AlvovikScreen {

    /**
     * One wanted player: total is the summed bounty, count is the number of bounties, and online
     * picks a white rather than grey name.
     */
    private record Wanted(String name, long total, int count, boolean online) {}

    /**
     * Height of one offer row; backgrounds are drawn ROW_H - 3 tall, leaving a 3-pixel gap between
     * rows.
     */
    private static final int ROW_H = 38;

    /**
     * Static, so it is shared by all instances and kept after the screen closes.
     */
    private static int tab = 0;

    private final List<Quest> offers = new ArrayList<>();
    private final List<Wanted> wanted = new ArrayList<>();
    private long refreshSeconds;
    private long receivedAt;
    /**
     * Decides whether init adds the posting boxes and which footer text drawWanted shows.
     */
    private boolean postingEnabled;
    private long minBounty;

    private String nameInput = "";
    private String amountInput = "";

    public BountyBoardScreen(BlockPos pos, CompoundTag data) {
        super(Component.translatable("block.alvovik.bounty_board"), pos, 340, 236);
        read(data);
    }

    @Override public int screenId() { return AlvovikNetwork.SCREEN_BOARD; }

    @Override
    public void onScreenData(CompoundTag data) {
        read(data);
        rebuildWidgets();
    }

    /** The accept buttons depend on rank and free slots, so the offers tab is rebuilt. */
    @Override
    public void onProfileUpdated() {
        if (tab == 0) {
            rebuildWidgets();
        }
    }

    private void read(CompoundTag data) {
        offers.clear();
        // Quest loading needs the connection's registry access; without a connection the offers
        // stay empty while the wanted list still loads.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            PlayerProfile.loadQuests(Tags.list(data, "offers"), offers, connection.registryAccess());
        }

        wanted.clear();
        for (Tag t : Tags.list(data, "wanted")) {
            CompoundTag w = (CompoundTag) t;
            wanted.add(new Wanted(
                    Tags.str(w, "name", ""), Tags.lng(w, "total", 0),
                    Tags.integer(w, "count", 0), Tags.bool(w, "online", false)));
        }
        refreshSeconds = Tags.lng(data, "refreshSeconds", 0);
        receivedAt = System.currentTimeMillis();
        postingEnabled = Tags.bool(data, "postingEnabled", false);
        minBounty = Tags.lng(data, "minBounty", 0);
    }

    private int listTop() {
        return this.top + 52;
    }

    /**
     * With panelH 236: (236 - 24 - 52) / 38 = 4 offers per page, never fewer than 1.
     */
    private int perPage() {
        return Math.max(1, (this.top + this.panelH - 24 - listTop()) / ROW_H);
    }

    /**
     * Ends the wanted list 60 pixels above the bottom, leaving room for the posting controls.
     */
    private int wantedBottom() {
        return this.top + this.panelH - 60;
    }

    /**
     * With panelH 236: (176 - 52 - 4) / 12 = 10 names per page.
     */
    private int wantedPerPage() {
        return Math.max(1, (wantedBottom() - listTop() - 4) / 12);
    }

    /**
     * False when there is no client or player; a quest with no target never matches, because
     * equals on null is false.
     */
    private boolean isMe(Quest q) {
        return this.minecraft != null && this.minecraft.player != null
                && this.minecraft.player.getUUID().equals(q.targetPlayer);
    }

    @Override
    protected void init() {
        super.init();

        // The slot counter is measured so the two tabs leave room for it on the same line.
        int slotsW = this.font.width(
                Component.translatable("alvovik.journal.slots", ClientData.slotsUsed, ClientData.slots));
        // Example: panelW 340 and slotsW 40 give (340 - 16 - 40 - 12) / 2 = 136, clamped to 100;
        // tabs are always between 60 and 100 wide.
        int tabW = Math.max(60, Math.min(100, (this.panelW - 16 - slotsW - 12) / 2));
        tab(Component.translatable("alvovik.board.tab.bounties", offers.size()),
                this.left + 8, this.top + 30, tabW, 16, tab == 0, b -> {
                    tab = 0;
                    // The page is reset on a tab switch because the two lists have different page
                    // counts.
                    page = 0;
                    rebuildWidgets();
                });
        tab(Component.translatable("alvovik.board.tab.wanted", wanted.size()),
                this.left + 12 + tabW, this.top + 30, tabW, 16, tab == 1, b -> {
                    tab = 1;
                    page = 0;
                    rebuildWidgets();
                });

        if (tab == 0) {
            int per = perPage();
            pager(offers.size(), per);
            int y = listTop();
            // Visits only the current page: page 1 with per 4 covers indices 4 to 7, or fewer at
            // the end of the list.
            for (int i = page * per; i < Math.min(offers.size(), (page + 1) * per); i++) {
                Quest q = offers.get(i);
                // Sits at the right edge of each row, 10 pixels below the row's top.
                Button accept = button(Component.translatable("alvovik.board.accept"),
                        this.left + this.panelW - 12 - 56, y + 10, 56, 16,
                        b -> send(ServerActions.BOARD_ACCEPT, uuidArg("offer", q.id)));
                // Requires the rank, a quest not targeting this player, and a free slot;
                // ClientData is read at build time, hence the rebuild on profile updates.
                accept.active = q.minRank <= ClientData.rank && !isMe(q)
                        && ClientData.slotsUsed < ClientData.slots;
                y += ROW_H;
            }
        } else {
            pager(wanted.size(), wantedPerPage());
            if (postingEnabled) {
                // Placed below wantedBottom and below the posting title drawn at panelH - 54.
                int y = this.top + this.panelH - 42;
                EditBox name = new EditBox(this.font, this.left + 10, y, 110, 16,
                        Component.translatable("alvovik.board.post.name"));
                name.setMaxLength(16);
                name.setValue(nameInput);
                name.setHint(Component.translatable("alvovik.board.post.name").withStyle(ChatFormatting.DARK_GRAY));
                name.setResponder(v -> nameInput = v);
                addRenderableWidget(name);

                EditBox amount = new EditBox(this.font, this.left + 126, y, 70, 16,
                        Component.translatable("alvovik.board.post.amount"));
                amount.setMaxLength(9);
                // Digits only, up to 9, matching the bank's amount boxes.
                amount.setFilter(s -> s.chars().allMatch(Character::isDigit));
                amount.setValue(amountInput);
                amount.setHint(Component.translatable("alvovik.board.post.amount").withStyle(ChatFormatting.DARK_GRAY));
                amount.setResponder(v -> amountInput = v);
                addRenderableWidget(amount);

                // Fills the rest of the row: 128 pixels at panelW 340.
                button(Component.translatable("alvovik.board.post"), this.left + 202, y,
                        this.panelW - 212, 16, b -> post());
            }
        }
    }

    /**
     * Blank fields or an unparsable amount send nothing; after sending, the amount is cleared and
     * the name kept.
     */
    private void post() {
        if (nameInput.isBlank() || amountInput.isBlank()) {
            return;
        }
        CompoundTag args = new CompoundTag();
        args.putString("name", nameInput.trim());
        try {
            args.putLong("amount", Long.parseLong(amountInput));
        } catch (NumberFormatException e) {
            return;
        }
        send(ServerActions.BOARD_POST, args);
        amountInput = "";
    }

    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        if (tab != 0) {
            // The wanted tab gets one block from the list's top to wantedBottom instead of per-row
            // backgrounds.
            g.fill(this.left + 8, listTop(), this.left + this.panelW - 8, wantedBottom(), Ui.ROW);
            return;
        }
        int per = perPage();
        int y = listTop();
        // Uses the same range as init so the highlighted rows match the accept buttons.
        for (int i = page * per; i < Math.min(offers.size(), (page + 1) * per); i++) {
            Ui.row(g, this.left + 8, y, this.panelW - 16, ROW_H - 3,
                    Ui.inside(mouseX, mouseY, this.left + 8, y, this.panelW - 16, ROW_H - 3));
            y += ROW_H;
        }
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        Ui.text(g, this.font, this.title, this.left + 8, this.top + 8, Ui.GOLD);

        // Same countdown scheme as refreshSeconds: seconds left at receivedAt minus elapsed wall
        // time, clamped at 0.
        long secs = Math.max(0, refreshSeconds - (System.currentTimeMillis() - receivedAt) / 1000);
        Ui.rightText(g, this.font, Component.translatable("alvovik.board.refresh", Ui.duration(secs)),
                this.left + this.panelW - 8, this.top + 8, Ui.SUB);
        Ui.rightText(g, this.font,
                Component.translatable("alvovik.journal.slots", ClientData.slotsUsed, ClientData.slots),
                this.left + this.panelW - 8, this.top + 34, Ui.SUB);

        if (tab == 0) {
            drawOffers(g, mouseX, mouseY);
        } else {
            drawWanted(g);
        }
    }

    private void drawOffers(GuiGraphics g, int mouseX, int mouseY) {
        if (offers.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("alvovik.board.empty"),
                    this.left + this.panelW / 2, listTop() + 30, Ui.DIM);
            return;
        }
        int per = perPage();
        int y = listTop();
        // Leaves room for the 56-pixel accept button and margins; 252 at panelW 340.
        int textW = this.panelW - 16 - 56 - 16;
        Quest hovered = null;
        for (int i = page * per; i < Math.min(offers.size(), (page + 1) * per); i++) {
            Quest q = offers.get(i);
            int x = this.left + 13;

            // Pinned offers get a gold title and a gold star in front of the tier label.
            Component head = Ui.tierLabel(q.tier).append(" ")
                    .append(q.title().withStyle(q.pinned ? ChatFormatting.GOLD : ChatFormatting.WHITE));
            if (q.pinned) {
                head = Component.literal("★ ").withStyle(ChatFormatting.GOLD).append(head);
            }
            // The title's width is reduced by 50 so it does not run into the timer drawn on the
            // right.
            Ui.text(g, this.font, head, x, y + 4, textW - 50, Ui.TEXT);
            if (q.hasTimeLimit()) {
                // Ticks are divided by 20, the game's tick rate, giving seconds: 2400 ticks show
                // as 120 seconds.
                Ui.rightText(g, this.font, Component.literal("⌛ " + Ui.shortDuration(q.ticksLeft / 20)),
                        x + textW, y + 4, Ui.SUB);
            }
            Ui.text(g, this.font, q.objective(), x, y + 15, textW, Ui.SUB);
            Component last;
            // The rank requirement wins over the own-target warning, which only applies to
            // player-kill quests; otherwise the reward is shown.
            if (q.minRank > ClientData.rank) {
                last = Component.translatable("alvovik.board.requires", Ranks.name(q.minRank))
                        .withStyle(ChatFormatting.RED);
            } else if (q.type == QuestType.KILL_PLAYER && isMe(q)) {
                last = Component.translatable("alvovik.board.its_you").withStyle(ChatFormatting.RED);
            } else {
                last = Ui.rewardLine(q);
            }
            Ui.text(g, this.font, last, x, y + 26, textW, Ui.TEXT);

            // The hover box stops short of the accept button, so hovering the button shows no
            // tooltip.
            if (Ui.inside(mouseX, mouseY, this.left + 8, y, textW + 10, ROW_H - 3)) {
                hovered = q;
            }
            y += ROW_H;
        }
        drawPageNumber(g, offers.size(), per);
        // The tooltip is drawn after every row so that it stays on top.
        if (hovered != null) {
            g.renderComponentTooltip(this.font, Ui.tooltip(hovered), mouseX, mouseY);
        }
    }

    private void drawWanted(GuiGraphics g) {
        int y = listTop() + 4;
        // The empty message does not return early, so the page number is still drawn.
        if (wanted.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("alvovik.wanted.none"),
                    this.left + this.panelW / 2, y + 20, Ui.DIM);
        }
        int per = wantedPerPage();
        for (int i = page * per; i < Math.min(wanted.size(), (page + 1) * per); i++) {
            Wanted w = wanted.get(i);
            Component name = Component.literal(w.name())
                    .withStyle(w.online() ? ChatFormatting.WHITE : ChatFormatting.GRAY);
            Ui.text(g, this.font, name, this.left + 14, y, Ui.TEXT);
            Ui.rightText(g, this.font,
                    Coins.text(w.total()).append(Component.translatable("alvovik.wanted.count", w.count())
                            .withStyle(ChatFormatting.DARK_GRAY)),
                    this.left + this.panelW - 14, y, Ui.TEXT);
            y += 12;
        }
        drawPageNumber(g, wanted.size(), per);

        // When posting is enabled the minimum bounty is shown above the boxes; otherwise a notice
        // sits where the boxes would be.
        if (postingEnabled) {
            Ui.text(g, this.font,
                    Component.translatable("alvovik.board.post_title", Coins.format(minBounty)),
                    this.left + 10, this.top + this.panelH - 54, this.panelW - 20, Ui.SUB);
        } else {
            Ui.text(g, this.font, Component.translatable("alvovik.wanted.disabled"),
                    this.left + 10, this.top + this.panelH - 42, this.panelW - 20, Ui.DIM);
        }
    }
}
