/*
 * Runs the client side of a bank terminal block. It keeps a CompoundTag snapshot of balance,
 * pending interest, seconds until interest and transaction history, and reloads it when the screen
 * opens and on each onScreenData push. Side keys, keypad widgets and typed keys all lead into
 * type, enter, open, cancel and sidePressed. These change only mode and entry, and send
 * BANK_WITHDRAW or BANK_DEPOSIT requests carrying an "amount" long. Widgets re-evaluate their
 * enabled suppliers every frame, so key lighting follows mode, bank balance and wallet live.
 * render watches balance() for changes to start a 700 ms coin animation, which drawForeground then
 * paints through drawCoin.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientData;
import com.alvovik.economy.Coins;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.registry.ModItems;
import com.alvovik.util.Tags;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The Alvovik bank terminal: an LCD with six context side keys, a numeric keypad with Cancel, Clear
 * and Enter, and a coin slot that animates whenever the balance changes.
 *
 * <p>Side keys are labelled per mode (left = options, right = amounts); Cancel always goes back to
 * the menu, or closes the screen from the menu.
 */
public class AtmScreen extends AlvovikScreen {
    /**
     * Panel size handed to the base constructor; every other position below is an offset from
     * left/top.
     */
    private static final int W = 236;
    private static final int H = 214;

    /* LCD area. */
    private static final int LCD_X = 36;
    private static final int LCD_Y = 21;
    private static final int LCD_W = 164;
    private static final int LCD_H = 90;

    /** Side-key rows, relative to the LCD top. */
    private static final int[] SIDE_ROWS = {42, 58, 74};
    private static final int SIDE_W = 20;
    private static final int SIDE_H = 14;

    /* Keypad: three-column grid plus a function column. */
    private static final int PAD_X = 52;
    private static final int PAD_Y = 120;
    private static final int KEY_W = 22;
    private static final int KEY_H = 16;
    private static final int GAP = 3;
    /**
     * Function column sits right of the three digit columns: 52 + 3 * (22 + 3) + 7 = 134.
     */
    private static final int FN_X = PAD_X + 3 * (KEY_W + GAP) + 7;
    private static final int FN_W = 50;
    private static final int FN_H = 22;

    /** Coin slot. */
    private static final int SLOT_X = 88;
    private static final int SLOT_Y = 199;
    private static final int SLOT_W = 60;

    /**
     * Nine digits cap the entry at 999999999, far inside long range, so Long.parseLong in amount()
     * cannot overflow.
     */
    private static final int MAX_DIGITS = 9;
    /**
     * Used both as the keypad label and as the sentinel that type() treats as delete-last-digit.
     */
    private static final String BACKSPACE = "←";

    /**
     * Formats statement dates in the player's system time zone.
     */
    private static final java.time.format.DateTimeFormatter DAY = java.time.format.DateTimeFormatter
            .ofPattern("dd MMM").withZone(java.time.ZoneId.systemDefault());

    /* Palette. */
    private static final int BODY       = 0xFFC6C6C6;
    private static final int LIGHT      = 0xFFFFFFFF;
    private static final int SHADE      = 0xFF555555;
    private static final int DARK       = 0xFF373737;
    private static final int STEEL      = 0xFF9AA0A8;
    private static final int SIDE_STEEL = 0xFF7E858E;
    private static final int RED        = 0xFFB8392C;
    private static final int AMBER      = 0xFFD9A21E;
    private static final int GREEN      = 0xFF2F8C3A;
    private static final int LCD        = 0xFF0B2533;
    private static final int LCD_TEXT   = 0xFF8FE3FF;
    private static final int LCD_DIM    = 0xFF4F96AD;
    private static final int LCD_OFF    = 0xFF2C5868; // unlit segment
    private static final int LCD_BRIGHT = 0xFFFFFFFF;
    private static final int LCD_PLUS   = 0xFF8CF5A0; // green
    private static final int LCD_MINUS  = 0xFFFF9C8F; // red

    /**
     * WITHDRAW and DEPOSIT share the amount-entry state; typing() is true only for those two.
     */
    private enum Mode { MENU, WITHDRAW, DEPOSIT, STATEMENT }

    /**
     * reason is a translation key and arg its single argument; amount is signed, negative for
     * money out.
     */
    private record Tx(long time, long amount, String reason, String arg) {}

    /**
     * Snapshot values from the last read; balance is only used when no live ClientData push has
     * arrived.
     */
    private long balance;
    private long nextInterest;
    private long interestSeconds;
    /**
     * Wall-clock time of the last read, used to count interestSeconds down between pushes.
     */
    private long receivedAt;
    private final List<Tx> history = new ArrayList<>();

    private Mode mode = Mode.MENU;
    private String entry = "";

    /**
     * Last balance seen by render; a difference from balance() triggers the coin animation.
     */
    private long shownBalance;
    /**
     * Zero means no balance change has happened since open, which keeps drawCoin idle.
     */
    private long coinMovedAt;
    /**
     * True when the balance fell, so the coin rises out of the slot instead of sinking in.
     */
    private boolean coinOut;
    /**
     * Time of the last beep, read by the power light to flash for 120 ms.
     */
    private long beepedAt;

    public AtmScreen(BlockPos pos, CompoundTag data) {
        super(Component.translatable("block.alvovik.atm"), pos, W, H);
        read(data);
        // Seeding shownBalance with the current value stops a coin animating the moment the screen
        // opens.
        this.shownBalance = balance();
    }

    @Override public int screenId() { return AlvovikNetwork.SCREEN_ATM; }

    /**
     * Each push replaces the whole snapshot, history included.
     */
    @Override
    public void onScreenData(CompoundTag data) { read(data); }

    /**
     * Missing keys read as 0 or "". Each history element is cast to CompoundTag, so the list must
     * hold compounds.
     */
    private void read(CompoundTag data) {
        balance = Tags.lng(data, "balance", 0);
        nextInterest = Tags.lng(data, "nextInterest", 0);
        interestSeconds = Tags.lng(data, "interestSeconds", 0);
        receivedAt = System.currentTimeMillis();
        // Cleared first so repeated pushes replace rather than append to the statement.
        history.clear();
        for (Tag t : Tags.list(data, "history")) {
            CompoundTag h = (CompoundTag) t;
            history.add(new Tx(Tags.lng(h, "time", 0), Tags.lng(h, "amount", 0),
                    Tags.str(h, "reason", ""), Tags.str(h, "arg", "")));
        }
    }

    /** Prefer the live push over the snapshot taken at open. */
    private long balance() {
        // Once ClientData.received is set, the open-time snapshot balance is ignored for display
        // and key enabling.
        return ClientData.received ? ClientData.balance : balance;
    }

    private long wallet() {
        // Without a player the wallet counts as 0, which disables deposit keys.
        return minecraft != null && minecraft.player != null ? Coins.count(minecraft.player) : 0;
    }

    @Override
    protected void init() {
        super.init();

        // Three rows produce six side keys. The left key gets index i and the right key i + 3,
        // matching the index scheme in sideLabel and sideEnabled.
        for (int i = 0; i < SIDE_ROWS.length; i++) {
            int y = top + LCD_Y + SIDE_ROWS[i];
            sideKey(left + 10, y, i);       // options — left column
            sideKey(left + W - 10 - SIDE_W, y, i + 3); // amounts — right column
        }

        /* Keypad. */
        String[] pad = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "00", "0", BACKSPACE};
        for (int i = 0; i < pad.length; i++) {
            String value = pad[i];
            // Twelve labels fill a 3 x 4 grid; for example "0" at i = 10 lands in column 1, row 3,
            // at left + 77, top + 177.
            int col = i % 3;
            int row = i / 3;
            int x = left + PAD_X + col * (KEY_W + GAP);
            int y = top + PAD_Y + row * (KEY_H + GAP);
            // Backspace lights only when there is something to delete; other digits light whenever
            // a typing mode is open.
            BooleanSupplier live = value.equals(BACKSPACE)
                    ? () -> typing() && !entry.isEmpty()
                    : this::typing;
            // The -1 passed as the side argument marks a keypad key, so getMessage keeps the
            // literal label instead of asking sideLabel.
            addRenderableWidget(new Key(x, y, KEY_W, KEY_H, Component.literal(value),
                    STEEL, -1, live, () -> type(value)));
        }

        /* Function column: Cancel, Clear, Enter. */
        int fn = left + FN_X;
        // Cancel is always enabled so the screen can always be backed out of.
        addRenderableWidget(new Key(fn, top + PAD_Y, FN_W, FN_H,
                Component.translatable("alvovik.atm.cancel"), RED, -1,
                () -> true, this::cancel));
        addRenderableWidget(new Key(fn, top + PAD_Y + FN_H + GAP, FN_W, FN_H,
                Component.translatable("alvovik.atm.clear"), AMBER, -1,
                () -> !entry.isEmpty(), () -> entry = ""));
        // Enter requires a positive amount, so an empty entry cannot submit anything.
        addRenderableWidget(new Key(fn, top + PAD_Y + (FN_H + GAP) * 2, FN_W, FN_H,
                Component.translatable("alvovik.atm.enter"), GREEN, -1,
                () -> typing() && amount() > 0, this::enter));
    }

    private void sideKey(int x, int y, int index) {
        // The empty label is never shown; getMessage resolves the live label through sideLabel
        // because index is not -1. A key with no label for the current mode stays disabled.
        addRenderableWidget(new Key(x, y, SIDE_W, SIDE_H, Component.empty(), SIDE_STEEL, index,
                () -> sideLabel(index) != null && sideEnabled(index),
                () -> sidePressed(index)));
    }

    /* Amount entry for withdraw and deposit alike. *********************************************/

    private boolean typing() {
        return mode == Mode.WITHDRAW || mode == Mode.DEPOSIT;
    }

    /**
     * Empty entry yields 0, and any unparsable text also falls back to 0 instead of throwing.
     */
    private long amount() {
        try { return entry.isEmpty() ? 0 : Long.parseLong(entry); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Ignored outside withdraw and deposit, so keypad input in the menu or statement does nothing.
     */
    private void type(String key) {
        if (!typing()) return;
        if (key.equals(BACKSPACE)) {
            if (!entry.isEmpty()) entry = entry.substring(0, entry.length() - 1);
            return;
        }
        // A leading "0" or "00" is dropped, so entry never starts with a zero.
        if (entry.isEmpty() && key.startsWith("0")) return;
        // The whole key is rejected if it does not fit; with eight digits typed, "00" (ten total)
        // adds nothing, not a single zero.
        if (entry.length() + key.length() <= MAX_DIGITS) entry += key;
    }

    /**
     * Leaving or entering any mode discards a half-typed amount.
     */
    private void open(Mode next) {
        mode = next;
        entry = "";
    }

    private void cancel() {
        if (mode == Mode.MENU) onClose();
        else open(Mode.MENU);
    }

    /**
     * Zero is refused here as well as by the Enter key's lighting, since the keyboard Enter path
     * does not check enabled.
     */
    private void enter() {
        long amount = amount();
        if (amount <= 0) return;
        if (mode == Mode.WITHDRAW) withdraw(amount);
        else if (mode == Mode.DEPOSIT) deposit(amount);
        // Entry is cleared as soon as the request is sent; the displayed balance changes only when
        // new data arrives.
        entry = "";
    }

    /* Transactions. ****************************************************************************/

    private void withdraw(long amount) {
        CompoundTag data = new CompoundTag();
        data.putLong("amount", amount);
        send(ServerActions.BANK_WITHDRAW, data);
    }

    private void deposit(long amount) {
        CompoundTag data = new CompoundTag();
        // Zero or negative amounts leave out the "amount" key entirely rather than sending 0.
        if (amount > 0) data.putLong("amount", amount);
        send(ServerActions.BANK_DEPOSIT, data); // an empty call sweeps "everything"
    }

    /* Side keys, labelled per mode: left column options, right column amounts. In MENU the top
       right key deposits the whole pocket. */

    private static long quick(int index) {
        // Maps side-key index to a preset amount: 0→10, 1→100, 3→1000, and every other index to
        // 10000. Index 2 is Back and index 5 has no label, so only 4 really uses the default.
        return switch (index) { case 0 -> 10; case 1 -> 100; case 3 -> 1000; default -> 10000; };
    }

    /**
     * A null label means the key is blank and, through the enabled checks, dead.
     */
    private @Nullable Component sideLabel(int index) {
        return switch (mode) {
            case MENU -> switch (index) {
                case 0 -> Component.translatable("alvovik.atm.withdraw");
                case 1 -> Component.translatable("alvovik.atm.deposit");
                case 2 -> Component.translatable("alvovik.atm.statement");
                case 3 -> Component.translatable("alvovik.atm.deposit_all");
                default -> null;
            };
            // Deposit's top key deposits everything; withdraw's shows the smallest amount.
            case WITHDRAW, DEPOSIT -> switch (index) {
                // Index 0 is "all" in deposit and 10 in withdraw.
                case 0 -> mode == Mode.DEPOSIT
                        ? Component.translatable("alvovik.atm.all")
                        : Component.literal(Coins.format(quick(index)));
                case 1, 3, 4 -> Component.literal(Coins.format(quick(index)));
                case 2 -> Component.translatable("alvovik.atm.back");
                default -> null;
            };
            // In the statement only the left bottom key (Back) exists.
            case STATEMENT -> index == 2 ? Component.translatable("alvovik.atm.back") : null;
        };
    }

    private boolean sideEnabled(int index) {
        // Index 2 is Back in every mode except MENU, so it is always usable there.
        if (index == 2 && mode != Mode.MENU) return true;
        return switch (mode) {
            case MENU -> index != 3 || wallet() > 0;
            // Amounts light only when they fit, live — same rule on the way in and out, so no key
            // ever offers something the vault or the pocket can't cover.
            case WITHDRAW -> balance() >= quick(index);
            // "All" needs at least one coin in the pocket; presets need the full amount.
            case DEPOSIT -> index == 0 ? wallet() > 0 : wallet() >= quick(index);
            // Only reached for indexes other than 2, all of which are unlabelled in the statement.
            case STATEMENT -> false;
        };
    }

    private void sidePressed(int index) {
        // Rechecks at press time because a Key's active flag is refreshed only while it renders,
        // so state can change between frames.
        if (sideLabel(index) == null || !sideEnabled(index)) return;
        switch (mode) {
            case MENU -> { switch (index) {
                case 0 -> open(Mode.WITHDRAW);
                case 1 -> open(Mode.DEPOSIT);
                case 2 -> open(Mode.STATEMENT);
                // Only index 3 reaches here, since 4 and 5 have no MENU label and are stopped by
                // the guard.
                default -> deposit(0); // top right: sweep the pocket in one key
            } }
            case WITHDRAW -> { if (index == 2) open(Mode.MENU); else withdraw(quick(index)); }
            // The top left "all" key sends deposit(0), which omits the amount.
            case DEPOSIT -> { if (index == 2) open(Mode.MENU); else deposit(index == 0 ? 0 : quick(index)); }
            // The guard lets only index 2 through, so any accepted press returns to the menu.
            case STATEMENT -> open(Mode.MENU);
        }
    }

    private void beep() {
        // The timestamp drives the power-light flash even when the sound manager is unavailable.
        beepedAt = Util.getMillis();
        if (minecraft != null) minecraft.getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_BIT.value(), 1.5F, 0.3F));
    }

    @Override
    public boolean charTyped(char codepoint, int modifiers) {
        // Digits go through type(), so the leading-zero and nine-digit rules apply to the keyboard
        // too. The beep plays even when type() rejected the digit.
        if (typing() && codepoint >= '0' && codepoint <= '9') {
            type(String.valueOf(codepoint));
            beep();
            return true;
        }
        return super.charTyped(codepoint, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape outside the menu steps back instead of being passed on; in the menu it falls
        // through to the base handling.
        if (key == GLFW.GLFW_KEY_ESCAPE && mode != Mode.MENU) {
            open(Mode.MENU);
            beep();
            return true;
        }
        // Enter, Backspace and Delete are consumed and beep; any other key goes to the base
        // handling silently.
        if (typing()) {
            switch (key) {
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> enter();
                case GLFW.GLFW_KEY_BACKSPACE -> type(BACKSPACE);
                // Delete clears the whole entry, like the Clear key.
                case GLFW.GLFW_KEY_DELETE -> entry = "";
                default -> { return super.keyPressed(key, scanCode, modifiers); }
            }
            beep();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /* Rendering. ******************************************************************************/

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Checked before super.render so drawCoin in the same frame already sees the new start
        // time and direction.
        long now = balance();
        if (now != shownBalance) {
            // A lower balance means money left the bank, so the coin comes out.
            coinOut = now < shownBalance;
            coinMovedAt = Util.getMillis();
            shownBalance = now;
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void drawPanel(GuiGraphics g) {
        // Outer black frame, grey body, then two-pixel light top and left edges and shade bottom
        // and right edges for a raised look.
        int l = left, t = top;

        /* Body with a raised bevel. */
        g.fill(l, t, l + panelW, t + panelH, 0xFF000000);
        g.fill(l + 1, t + 1, l + panelW - 1, t + panelH - 1, BODY);
        g.fill(l + 1, t + 1, l + panelW - 2, t + 3, LIGHT);
        g.fill(l + 1, t + 1, l + 3, t + panelH - 2, LIGHT);
        g.fill(l + 2, t + panelH - 3, l + panelW - 1, t + panelH - 1, SHADE);
        g.fill(l + panelW - 3, t + 2, l + panelW - 1, t + panelH - 1, SHADE);

        /* Brand plate, pressed into the body. */
        inset(g, plateX(), t + 5, 44, 12, 0xFF1C262E);

        /* LCD bezel and screen. */
        inset(g, l + LCD_X - 2, t + LCD_Y - 2, LCD_W + 4, LCD_H + 4,
                0xFF000000);
        // The bezel inset leaves a two-pixel rim around the LCD rectangle filled here.
        g.fill(l + LCD_X, t + LCD_Y, l + LCD_X + LCD_W, t + LCD_Y + LCD_H, LCD);

        /* Coin slot — a recessed slot in the fascia. */
        inset(g, l + SLOT_X, t + SLOT_Y, SLOT_W, 7, 0xFF141414);
        // A one-pixel black line inside the recess reads as the opening of the slot.
        g.fill(l + SLOT_X + 4, t + SLOT_Y + 3, l + SLOT_X + SLOT_W - 4, t + SLOT_Y + 4, 0xFF000000);
    }

    private int plateX() {
        // Centres the 44-pixel plate; a 236-wide panel gives left + 96.
        return left + (panelW - 44) / 2;
    }

    /** A recessed panel: dark upper-left edge, light lower-right edge. */
    private static void inset(GuiGraphics g, int x, int y, int w, int h, int face) {
        // Order matters: the light fill shows only on the last row and column, the dark fill
        // covers the rest, and face leaves a one-pixel dark rim top and left.
        g.fill(x, y, x + w, y + h, LIGHT);
        g.fill(x, y, x + w - 1, y + h - 1, DARK);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
    }

    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        int lx = left + LCD_X;
        int ly = top + LCD_Y;

        /* Entry field. */
        if (typing()) {
            // The entry field box is drawn only in typing modes, behind the figures drawForeground
            // writes.
            g.fill(lx + 20, ly + 13, lx + LCD_W - 20, ly + 32, LCD_OFF);
            g.fill(lx + 21, ly + 14, lx + LCD_W - 21, ly + 31, 0xFF061820);
        }
        /* LCD grain. */
        for (int sy = 0; sy < LCD_H; sy += 2) {
            g.fill(lx, ly + sy, lx + LCD_W, ly + sy + 1, 0x16000000);
        }
        /* Reflection across the top of the glass. */
        g.fill(lx, ly, lx + LCD_W, ly + 1, 0x1CFFFFFF);
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        int px = plateX();
        // The title sits on the brand plate, at the same plateX drawPanel used.
        g.drawString(font, title, px + 8, top + 7, Ui.GOLD, false);

        /* Power light, flashes on each beep. */
        boolean flash = Util.getMillis() - beepedAt < 120;
        g.fill(px + 35, top + 9, px + 38, top + 12, flash ? 0xFFFFD34A : 0xFF4CFF6A);

        int lx = left + LCD_X;
        int ly = top + LCD_Y;

        switch (mode) {
            case MENU -> drawMenu(g, lx, ly);
            case WITHDRAW, DEPOSIT -> drawEntry(g, lx, ly);
            case STATEMENT -> drawStatement(g, lx, ly);
        }

        /* Side-key labels, each with a pointer toward its key. */
        for (int i = 0; i < 6; i++) {
            Component label = sideLabel(i);
            if (label == null) continue;
            // Dims exactly when sideEnabled is false, matching the disabled look of the Key
            // itself.
            int color = sideEnabled(i) ? LCD_TEXT : LCD_OFF;
            int y = top + LCD_Y + SIDE_ROWS[i % 3];
            if (i < 3) {
                pointer(g, lx + 1, y + 6, -1, color);
                g.drawString(font, label, lx + 6, y + 3, color, false);
            } else {
                pointer(g, lx + LCD_W - 2, y + 6, 1, color);
                g.drawString(font, label, lx + LCD_W - 6 - font.width(label), y + 3, color, false);
            }
        }

        // Drawn last so the coin passes over the fascia and labels.
        drawCoin(g);
    }

    private void drawMenu(GuiGraphics g, int lx, int ly) {
        g.drawString(font, Component.translatable("alvovik.atm.balance"), lx + 5, ly + 4, LCD_TEXT, false);
        Component wallet = Component.translatable("alvovik.atm.wallet", Coins.format(wallet()));
        g.drawString(font, wallet, lx + LCD_W - 5 - font.width(wallet), ly + 4, LCD_DIM, false);

        // Balance is drawn at double size, centred on the LCD.
        big(g, Coins.format(balance()), lx + LCD_W / 2, ly + 14, LCD_BRIGHT, 0);

        // The interest line appears only when some interest is pending.
        if (nextInterest > 0) {
            // Counts down locally from the last push; for example, 300 s with 125 s elapsed shows
            // 175. It holds at 0 until new data arrives.
            long secs = Math.max(0, interestSeconds - (System.currentTimeMillis() - receivedAt) / 1000);
            Component interest = Component.translatable("alvovik.atm.interest",
                    Coins.format(nextInterest), Ui.duration(secs));
            g.drawString(font, interest, lx + (LCD_W - font.width(interest)) / 2, ly + 33, LCD_DIM, false);
        }
    }

    private void drawEntry(GuiGraphics g, int lx, int ly) {
        boolean withdrawing = mode == Mode.WITHDRAW;
        g.drawString(font, upper(withdrawing ? "alvovik.atm.withdraw" : "alvovik.atm.deposit"),
                lx + 5, ly + 4, LCD_TEXT, false);

        // Withdraw shows the bank balance and deposit shows the pocket, each being the limit for
        // that direction.
        Component have = withdrawing
                ? Component.translatable("alvovik.atm.bank", Coins.format(balance()))
                : Component.translatable("alvovik.atm.wallet", Coins.format(wallet()));
        g.drawString(font, have, lx + LCD_W - 5 - font.width(have), ly + 4, LCD_DIM, false);

        /* The figure itself — large, right-aligned just left of the cursor. */
        int figureY = ly + 15;

        /* Blinking cursor. */
        boolean cursor = Util.getMillis() / 500 % 2 == 0;
        // Right-aligned so the cursor's right edge sits 26 pixels inside the LCD.
        if (cursor) big(g, "_", lx + LCD_W - 26, figureY, LCD_TEXT, 1);

        int cursorWidth = font.width("_") * 2;
        // cursorWidth is the width of the 2x cursor, so the number ends just left of where the cursor
        // blinks. The number is drawn right-aligned with align 1.
        int figureRight = lx + LCD_W - 26 - cursorWidth;
        if (entry.isEmpty()) {
            // An empty entry shows a dim 0 placeholder instead of nothing.
            big(g, "0", figureRight, figureY, LCD_OFF, 1);
        } else {
            big(g, Coins.format(amount()), figureRight, figureY, LCD_BRIGHT, 1);
        }
    }

    private void drawStatement(GuiGraphics g, int lx, int ly) {
        g.drawString(font, upper("alvovik.atm.statement"), lx + 5, ly + 4, LCD_TEXT, false);
        Component bank = Component.translatable("alvovik.atm.bank", Coins.format(balance()));
        g.drawString(font, bank, lx + LCD_W - 5 - font.width(bank), ly + 4, LCD_DIM, false);

        if (history.isEmpty()) {
            Component none = Component.translatable("alvovik.bank.no_history");
            g.drawString(font, none, lx + (LCD_W - font.width(none)) / 2, ly + 34, LCD_DIM, false);
            return;
        }

        int row = ly + 16;
        // Shows at most the first five history entries in stored order, ten pixels apart.
        for (int i = 0; i < Math.min(5, history.size()); i++) {
            Tx tx = history.get(i);
            // Sign and magnitude are split so Coins.format only ever sees a non-negative value.
            String amount = (tx.amount() >= 0 ? "+" : "-") + Coins.format(Math.abs(tx.amount()));
            int width = font.width(amount);
            g.drawString(font, DAY.format(Instant.ofEpochMilli(tx.time())), lx + 5, row, LCD_DIM, false);
            // The reason gets what is left after the date column and amount: 164 − 44 − width − 8,
            // so a 30-pixel amount leaves 82 pixels before ellipsizing.
            g.drawString(font, Ui.ellipsize(font,
                    Component.translatable(tx.reason(), tx.arg()), LCD_W - 44 - width - 8), lx + 42, row, LCD_TEXT, false);
            g.drawString(font, amount, lx + LCD_W - 5 - width, row, tx.amount() >= 0 ? LCD_PLUS : LCD_MINUS, false);
            row += 10;
        }
    }

    /** The gold coin moving through the slot for 700 ms after the balance changes. */
    private void drawCoin(GuiGraphics g) {
        long age = Util.getMillis() - coinMovedAt;
        // Idle until the first balance change and again once 700 ms have passed.
        if (coinMovedAt == 0 || age > 700) return;

        /* Withdrawal lifts the coin out of the slot; deposit sinks it in. */
        float t = age / 700f;
        // e rises 0→1 when coming out and falls 1→0 when going in. At 350 ms the coin sits 8
        // pixels above its resting spot.
        float e = coinOut ? t : 1 - t;
        int slotY = top + SLOT_Y;
        // Clips to a band from 24 pixels above the slot to 3 below, so the coin appears to emerge
        // from or disappear into the slot.
        g.enableScissor(left + SLOT_X, slotY - 24, left + SLOT_X + SLOT_W, slotY + 3);
        g.renderItem(new ItemStack(ModItems.GOLD_COIN.get()),
                left + SLOT_X + SLOT_W / 2 - 8, slotY + 2 - Math.round(e * 16));
        g.disableScissor();
    }

    /** A filled arrow tip at a vertical edge — the marker that names the key a label belongs to. dir: +1 points right (right column), -1 left (left column). */
    private static void pointer(GuiGraphics g, int edgeX, int cy, int dir, int color) {
        // Three one-pixel columns of height 1, 3 and 5 step away from the edge, so the one-pixel
        // tip touches the edge.
        for (int i = 0; i < 3; i++) {
            int x = edgeX - dir * i;
            g.fill(x, cy - i, x + 1, cy + i + 1, color);
        }
    }

    /** 2x text from vanilla's own font; align -1 left, 0 centre, 1 right. */
    private void big(GuiGraphics g, String text, int x, int y, int color, int align) {
        // Width is doubled to match the 2x scale below. Centre alignment subtracts half, so a
        // 20-pixel text is drawn from x − 20.
        int w = font.width(text) * 2;
        int drawX = align < 0 ? x : align == 0 ? x - w / 2 : x - w;
        // Push and pop keep the translate and scale from leaking into later draws.
        g.pose().pushPose();
        g.pose().translate(drawX, y, 0);
        g.pose().scale(2, 2, 1);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    private static Component upper(String key) {
        // Resolves the translation now and upper-cases it with the root locale, so case mapping
        // does not depend on the system language.
        return Component.literal(Component.translatable(key).getString().toUpperCase(java.util.Locale.ROOT));
    }

    /* Widget. *********************************************************************************/

    /**
     * One physical key on the fascia. {@code side} is the key's index among the six side keys (which
     * carries the arrow direction) or -1 for a keypad key; {@code color} is the key's body colour.
     * Side keys show only an arrow; their labels are drawn on the LCD.
     */
    private final class Key extends AbstractButton {
        private final int color;
        private final int side;
        private final BooleanSupplier enabled;
        private final Runnable action;

        Key(int x, int y, int w, int h, Component label, int color, int side,
                BooleanSupplier enabled, Runnable action) {
            super(x, y, w, h, label);
            this.color = color;
            this.side = side;
            this.enabled = enabled;
            this.action = action;
        }

        @Override
        public void onPress() { action.run(); }

        /**
         * Replaces the default click sound, so mouse presses also flash the power light.
         */
        @Override
        public void playDownSound(SoundManager handler) { beep(); }

        @Override
        public Component getMessage() {
            // Side keys return their current LCD label so narration names what the key does in
            // this mode.
            if (side < 0) return super.getMessage();
            Component label = sideLabel(side);
            return label == null ? Component.empty() : label;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Enabled state is recomputed every frame from the supplier; nothing else sets active.
            active = enabled.getAsBoolean();
            boolean hovered = active && isHoveredOrFocused();

            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            // Disabled keys are darkened 30% toward black and hovered keys lightened 20% toward
            // white.
            int base = !active ? mix(color, 0xFF000000, 0.3f)
                    : hovered ? mix(color, 0xFFFFFFFF, 0.2f) : color;

            /* Bevel: a key stands proud of the fascia. */
            g.fill(x, y, x + w, y + h, hovered ? 0xFFFFFFFF : 0xFF000000);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, base);
            g.fill(x + 1, y + 1, x + w - 1, y + 2, mix(base, 0xFFFFFFFF, 0.35f));
            g.fill(x + 1, y + 2, x + 2, y + h - 1, mix(base, 0xFFFFFFFF, 0.2f));
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, mix(base, 0xFF000000, 0.4f));
            g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, mix(base, 0xFF000000, 0.25f));

            int ink = active ? 0xFFFFFFFF : 0xFFB4B4B4;

            if (side >= 0) {
                /* Side keys carry an arrow pointing at the LCD. */
                int dir = side < 3 ? 1 : -1;
                int cx = x + w / 2, cy = y + h / 2;
                for (int i = 0; i < 3; i++) {
                    // Heights shrink 5, 3, 1 from the back column to the tip at cx + dir.
                    int px = cx + (i - 1) * dir;
                    g.fill(px, cy - (2 - i), px + 1, cy + (2 - i) + 1, ink);
                }
            } else {
                Component label = getMessage();
                // Centres the label horizontally within the key.
                int tx = x + (w - font.width(label) + 1) / 2;
                int ty = y + (h - 7) / 2;
                /* The Clear key gets dark text on its amber body. */
                if (color == AMBER) g.drawString(font, label, tx, ty, active ? 0xFF3B2A05 : 0xFF6B5420, false);
                else g.drawString(font, label, tx, ty, ink, true);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            // Narrates the current message, which for side keys is the mode's label.
            defaultButtonNarrationText(narrationElementOutput);
        }
    }

    /**
     * Interpolates each colour channel linearly from a to b by t and forces full alpha. For
     * example, red 184 mixed 0.3 toward black becomes round(128.8) = 129.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | r << 16 | g << 8 | bb;
    }
}
