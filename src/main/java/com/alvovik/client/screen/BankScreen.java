/*
 * Shows a player's bank account from a tag of server data and turns button presses into server
 * actions. The constructor and onScreenData both parse the tag through read, which replaces the
 * history and stamps the time the data arrived. onScreenData then rebuilds the widgets so that the
 * quick-withdraw buttons reflect the new balance. init lays out the deposit, withdraw and send
 * controls, and keeps their typed text in fields so it survives rebuilds. drawForeground renders
 * the balance, the interest countdown and the history rows on every frame.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientData;
import com.alvovik.economy.Coins;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.util.Tags;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** The bank counter: balance, deposits, withdrawals, payments to other players and transaction history. */
public class BankScreen extends AlvovikScreen {

    /**
     * One history row: time is epoch milliseconds, amount is signed (negative for money leaving),
     * reason is a translation key and arg is its single argument.
     */
    private record Tx(long time, long amount, String reason, String arg) {}

    /**
     * Uses the system default zone, so one entry shows different clock times for players in
     * different zones.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd MMM HH:mm").withZone(ZoneId.systemDefault());
    /**
     * The layout in init assumes exactly four entries, splitting the row into four buttons with
     * three 3-pixel gaps.
     */
    private static final long[] QUICK = {10, 100, 1_000, 10_000};

    private long balance;
    private final List<Tx> history = new ArrayList<>();
    private long minBalance;
    /**
     * A value of zero or less switches the interest line to the minimum-balance message instead of
     * a countdown.
     */
    private long nextInterest;
    /**
     * Seconds until interest as of receivedAt; drawForeground subtracts the wall time elapsed
     * since then, so the countdown runs without new data.
     */
    private long interestSeconds;
    /**
     * Local clock time of the last read, the base for the countdown.
     */
    private long receivedAt;

    /**
     * The boxes are recreated on every rebuild and seeded from these fields, and their responders
     * write each edit back, so typed text persists.
     */
    private String withdrawInput = "";
    private String nameInput = "";
    private String sendInput = "";

    public BankScreen(BlockPos pos, CompoundTag data) {
        super(Component.translatable("block.alvovik.bank_counter"), pos, 320, 236);
        read(data);
    }

    @Override public int screenId() { return AlvovikNetwork.SCREEN_BANK; }

    @Override
    public void onScreenData(CompoundTag data) {
        read(data);
        rebuildWidgets();
    }

    /**
     * Missing keys fall back to 0 or an empty string; the history is cleared first so each update
     * replaces the list rather than appending to it.
     */
    private void read(CompoundTag data) {
        balance = Tags.lng(data, "balance", 0);
        history.clear();
        for (Tag t : Tags.list(data, "history")) {
            // Each history entry is cast to a compound tag, so every element of the list must be
            // one.
            CompoundTag h = (CompoundTag) t;
            history.add(new Tx(Tags.lng(h, "time", 0), Tags.lng(h, "amount", 0),
                    Tags.str(h, "reason", ""), Tags.str(h, "arg", "")));
        }
        minBalance = Tags.lng(data, "minBalance", 0);
        nextInterest = Tags.lng(data, "nextInterest", 0);
        interestSeconds = Tags.lng(data, "interestSeconds", 0);
        receivedAt = System.currentTimeMillis();
    }

    /**
     * Builds a digits-only box, seeds it with value and registers it on the screen; an empty
     * string passes the filter, so the box can be cleared.
     */
    private EditBox numberBox(int x, int y, int w, String value, Consumer<String> responder, String hintKey) {
        EditBox box = new EditBox(this.font, x, y, w, 16, Component.translatable(hintKey));
        // Nine digits cap typed amounts at 999,999,999, which Long.parseLong always accepts.
        box.setMaxLength(9);
        box.setFilter(s -> s.chars().allMatch(Character::isDigit));
        box.setValue(value);
        box.setHint(Component.translatable(hintKey).withStyle(ChatFormatting.DARK_GRAY));
        box.setResponder(responder);
        return addRenderableWidget(box);
    }

    @Override
    protected void init() {
        super.init();
        int x = this.left + 10;
        int w = this.panelW - 20;

        // --- deposit ---
        button(Component.translatable("alvovik.bank.deposit_all"), x, this.top + 56, w, 16,
                b -> send(ServerActions.BANK_DEPOSIT, new CompoundTag()));

        // --- withdraw ---
        int quickW = (w - 9) / 4;
        // Example with panelW 320: w is 300 and quickW is (300 - 9) / 4 = 72, placing the buttons
        // at x, x+75, x+150 and x+225.
        for (int i = 0; i < QUICK.length; i++) {
            // Copied into a local per iteration so each lambda withdraws its own amount.
            long amount = QUICK[i];
            Button quick = button(Component.translatable("alvovik.bank.withdraw_quick", Coins.format(amount)),
                    x + i * (quickW + 3), this.top + 88, quickW, 16, b -> withdraw(amount));
            // Compares against the balance from the last read, not ClientData.balance, and is only
            // re-evaluated when widgets are rebuilt.
            quick.active = balance >= amount;
        }
        numberBox(x, this.top + 107, w - 84, withdrawInput, v -> withdrawInput = v, "alvovik.bank.amount");
        button(Component.translatable("alvovik.bank.withdraw"), x + w - 80, this.top + 107, 80, 16, b -> {
            // An empty box throws NumberFormatException and is silently ignored; the input is
            // cleared only after a successful parse.
            try {
                withdraw(Long.parseLong(withdrawInput));
                withdrawInput = "";
            } catch (NumberFormatException ignored) { }
        });

        // --- send ---
        EditBox name = new EditBox(this.font, x, this.top + 139, 110, 16,
                Component.translatable("alvovik.bank.recipient"));
        // The recipient box has no filter, unlike the amount boxes.
        name.setMaxLength(16);
        name.setValue(nameInput);
        name.setHint(Component.translatable("alvovik.bank.recipient").withStyle(ChatFormatting.DARK_GRAY));
        name.setResponder(v -> nameInput = v);
        addRenderableWidget(name);
        // With w 300 this box is 102 pixels wide, filling the gap between the name box and the
        // send button.
        numberBox(x + 114, this.top + 139, w - 114 - 84, sendInput, v -> sendInput = v, "alvovik.bank.amount");
        button(Component.translatable("alvovik.bank.send"), x + w - 80, this.top + 139, 80, 16, b -> {
            // Nothing is sent unless both a recipient and an amount are typed.
            if (nameInput.isBlank() || sendInput.isBlank()) {
                return;
            }
            CompoundTag args = new CompoundTag();
            args.putString("name", nameInput.trim());
            try {
                // The digit filter makes parsing normally succeed; if it fails, the action is
                // dropped.
                args.putLong("amount", Long.parseLong(sendInput));
            } catch (NumberFormatException e) {
                return;
            }
            send(ServerActions.BANK_TRANSFER, args);
            // Only the amount is cleared, so the same recipient can be paid again.
            sendInput = "";
        });
    }

    /** Ignores non-positive amounts. */
    private void withdraw(long amount) {
        // Catches amounts such as a typed "0" or "000", which pass the digit filter.
        if (amount <= 0) {
            return;
        }
        CompoundTag args = new CompoundTag();
        args.putLong("amount", amount);
        send(ServerActions.BANK_WITHDRAW, args);
    }

    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        // Fills the history area, from top+176 to 8 pixels above the panel's bottom edge.
        g.fill(this.left + 8, this.top + 176, this.left + this.panelW - 8, this.top + this.panelH - 8,
                Ui.ROW);
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        Ui.text(g, this.font, this.title, this.left + 8, this.top + 8, Ui.GOLD);
        // Counts the coins in the player's inventory, or shows 0 when there is no player.
        long carried = this.minecraft.player == null ? 0 : Coins.count(this.minecraft.player);
        Ui.rightText(g, this.font, Component.translatable("alvovik.bank.carried", Coins.text(carried)),
                this.left + this.panelW - 8, this.top + 8, Ui.SUB);

        // Balance, big and centred.
        Component amount = Coins.text(ClientData.received ? ClientData.balance : balance);
        // Drawing at double scale means coordinates are halved first: with left 100 and panelW 320
        // the centre 260 becomes 130, minus half the unscaled width, so the doubled text centres
        // at 260.
        g.pose().pushPose();
        g.pose().scale(2.0F, 2.0F, 1);
        int textW = this.font.width(amount);
        g.drawString(this.font, amount,
                (this.left + this.panelW / 2) / 2 - textW / 2, (this.top + 22) / 2, Ui.GOLD, true);
        g.pose().popPose();

        // Example: interestSeconds 600 with 90,500 ms elapsed gives 600 - 90 = 510; the result is
        // clamped so it never goes below 0.
        long secs = Math.max(0, interestSeconds - (System.currentTimeMillis() - receivedAt) / 1000);
        Component interest = nextInterest > 0
                ? Component.translatable("alvovik.bank.interest_next", Coins.text(nextInterest), Ui.duration(secs))
                : Component.translatable("alvovik.bank.interest_none", Coins.format(minBalance));
        g.drawCenteredString(this.font, interest, this.left + this.panelW / 2, this.top + 43, Ui.SUB);

        Ui.text(g, this.font, Component.translatable("alvovik.bank.withdraw_title"),
                this.left + 10, this.top + 77, Ui.TEXT);
        Ui.text(g, this.font, Component.translatable("alvovik.bank.send_title"),
                this.left + 10, this.top + 128, Ui.TEXT);

        int y = this.top + 180;
        if (history.isEmpty()) {
            Ui.text(g, this.font, Component.translatable("alvovik.bank.no_history"),
                    this.left + 12, y, Ui.DIM);
        }
        // With panelH 236 this is (236 - 12 - 180) / 11 = 4 rows; only the first rows entries of
        // the history are drawn, with no scrolling.
        int rows = Math.max(1, (this.top + this.panelH - 12 - y) / 11);
        for (int i = 0; i < Math.min(rows, history.size()); i++) {
            Tx tx = history.get(i);
            Ui.text(g, this.font, Component.literal(TIME.format(Instant.ofEpochMilli(tx.time()))),
                    this.left + 12, y, Ui.DIM);
            // The reason is rendered as a translation key with arg as its argument, limited to a
            // width of panelW - 170.
            Ui.text(g, this.font,
                    Component.translatable(tx.reason(), tx.arg()),
                    this.left + 84, y, this.panelW - 170, Ui.SUB);
            // Zero counts as positive and is shown as "+0" in green.
            String signed = (tx.amount() >= 0 ? "+" : "-") + Coins.format(Math.abs(tx.amount()));
            Ui.rightText(g, this.font, Component.literal(signed),
                    this.left + this.panelW - 12, y, tx.amount() >= 0 ? Ui.GREEN : Ui.RED);
            y += 11;
        }
    }
}
