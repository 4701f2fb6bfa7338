/*
 * Shows a bill the server sends for a shop in a paged panel, and turns clicks into action packets;
 * the bill is never changed on the client. The constructor and onScreenData both pass NBT to read,
 * which replaces the shop name, owner, lines, total, problem and spendable amount. After each
 * update the widgets are rebuilt, so init recreates the row buttons from the fresh lines. init,
 * drawBackdrop and drawForeground each take the same page slice from perPage and page, so buttons,
 * row backgrounds and text stay aligned. Unit changes and payment go out through send, and the
 * server's answer comes back through onScreenData.
 */
package com.alvovik.client.screen;

import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.shop.ShoppingListItem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Checkout: an itemized bill, one line per item with ✕ / + / - controls, a total and a Pay button.
 */
public class CheckoutScreen extends AlvovikScreen {

    /** One bill line, parsed from the packet so text and items are ready at draw time. */
    private record Line(int index, ItemStack lot, int units, int available, String problem, Component price) {}

    /**
     * Height of one bill row; the layout and perPage both step and divide by it.
     */
    private static final int ROW_H = 26;

    private String shop = "";
    private String owner = "";
    private final java.util.List<Line> lines = new java.util.ArrayList<>();
    private Component total = Component.empty();
    private String problem = "";
    private Component problemText = Component.empty();
    private long spendable;

    public CheckoutScreen(net.minecraft.core.BlockPos pos, net.minecraft.nbt.CompoundTag data) {
        super(Component.translatable("alvovik.checkout.title"), pos, 300, 220);
        read(data);
    }

    @Override
    public int screenId() {
        return AlvovikNetwork.SCREEN_CHECKOUT;
    }

    @Override
    public void onScreenData(net.minecraft.nbt.CompoundTag data) {
        // "done" from the server: close the bill rather than rebuilding it.
        if (com.alvovik.util.Tags.bool(data, "done", false)) {
            onClose();
            return;
        }
        read(data);
        rebuildWidgets();
    }

    /**
     * Returns without touching any field when there is no connection, because the registries are
     * needed to decode item stacks and text JSON. Otherwise the line list is cleared before
     * refilling, so each packet replaces the whole bill rather than merging into it.
     */
    private void read(net.minecraft.nbt.CompoundTag data) {
        var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection == null) return;
        var registries = connection.registryAccess();
        shop = com.alvovik.util.Tags.str(data, "shop", "");
        owner = com.alvovik.util.Tags.str(data, "owner", "");
        lines.clear();
        for (net.minecraft.nbt.Tag t : com.alvovik.util.Tags.list(data, "lines")) {
            // Assumes every entry under "lines" is a compound tag.
            var l = (net.minecraft.nbt.CompoundTag) t;
            Component price = parse(com.alvovik.util.Tags.str(l, "price", ""), registries);
            lines.add(new Line(
                    com.alvovik.util.Tags.integer(l, "index", 0),
                    com.alvovik.util.Stacks.load(registries, com.alvovik.util.Tags.compound(l, "lot")),
                    com.alvovik.util.Tags.integer(l, "units", 0),
                    com.alvovik.util.Tags.integer(l, "available", 0),
                    com.alvovik.util.Tags.str(l, "problem", ""),
                    price));
        }
        total = parse(com.alvovik.util.Tags.str(data, "total", ""), registries);
        problem = com.alvovik.util.Tags.str(data, "problem", "");
        problemText = parse(com.alvovik.util.Tags.str(data, "problemText", ""), registries);
        spendable = com.alvovik.util.Tags.lng(data, "spendable", 0L);
    }

    /**
     * Turns text JSON into a component, falling back to an empty component on null or on any
     * exception, so bad text draws blank instead of failing the whole read.
     */
    private static Component parse(String json, net.minecraft.core.HolderLookup.Provider registries) {
        try {
            Component c = com.alvovik.util.Stacks.text(registries, json);
            return c == null ? Component.empty() : c;
        } catch (Exception e) {
            return Component.empty();
        }
    }

    private int listTop() {
        return top + 24;
    }

    /**
     * Rows that fit between the list top and the footer. For example, with panelH 220: (220 - 64 -
     * 24) / 26 = 132 / 26 = 5 rows. The Math.max keeps the page size at least 1 on a very short
     * panel.
     */
    private int perPage() {
        return Math.max(1, (top + panelH - 64 - listTop()) / ROW_H);
    }

    @Override
    protected void init() {
        super.init();
        int per = perPage();
        pager(lines.size(), per);
        int y = listTop();
        for (int i = page * per; i < Math.min(lines.size(), (page + 1) * per); i++) {
            var line = lines.get(i);
            int bx = left + panelW - 12;
            // Buttons are placed right to left from bx. The handlers capture this line, and its
            // units are current because every server update rebuilds the widgets.
            button(Component.literal("✕"), bx - 14, y + 5, 14, 14,
                    b -> setUnits(line, 0));
            Button plus = button(Component.literal("+"), bx - 32, y + 5, 16, 14,
                    b -> setUnits(line, line.units() + 1));
            // + is disabled once the line already holds every available unit.
            plus.active = line.units() < line.available();
            button(Component.literal("-"), bx - 50, y + 5, 16, 14,
                    b -> setUnits(line, line.units() - 1));
            y += ROW_H;
        }
        Button pay = button(Component.translatable("alvovik.checkout.pay"),
                left + panelW - 10 - 90, top + panelH - 46, 90, 18,
                b -> send(ServerActions.CHECKOUT_PAY, new net.minecraft.nbt.CompoundTag()));
        // Pay is only clickable while the bill as a whole reports no problem.
        pay.active = problem.isEmpty();
    }

    /**
     * Sends the server's own index for the line, not its list position, together with the absolute
     * target count rather than a step.
     */
    private void setUnits(Line line, int units) {
        var msg = new net.minecraft.nbt.CompoundTag();
        msg.putInt("index", line.index());
        msg.putInt("units", units);
        send(ServerActions.CHECKOUT_UNITS, msg);
    }

    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        int per = perPage();
        int y = listTop();
        for (int i = page * per; i < Math.min(lines.size(), (page + 1) * per); i++) {
            Ui.row(g, left + 8, y, panelW - 16, ROW_H - 2,
                    Ui.inside(mouseX, mouseY, left + 8, y, panelW - 16, ROW_H - 2));
            y += ROW_H;
        }
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        Ui.text(g, font, Component.literal(shop), left + 8, top + 8, panelW - 120, Ui.GOLD);
        Ui.rightText(g, font, Component.translatable("alvovik.checkout.owner", owner),
                left + panelW - 8, top + 8, Ui.DIM);

        int per = perPage();
        int y = listTop();
        ItemStack hovered = ItemStack.EMPTY;
        for (int i = page * per; i < Math.min(lines.size(), (page + 1) * per); i++) {
            var line = lines.get(i);
            g.renderItem(line.lot(), left + 12, y + 4);
            g.renderItemDecorations(font, line.lot(), left + 12, y + 4);
            // Text width is the row width minus space for the item icon and the button column on
            // the right.
            int textW = panelW - 16 - 34 - 56;
            Ui.text(g, font, ShoppingListItem.lotText(line.units(), line.lot()),
                    left + 32, y + 3, textW, Ui.TEXT);
            // A line without a problem shows its price; otherwise the problem key, given the available count.
            Component status = line.problem().isEmpty()
                    ? Component.translatable("alvovik.checkout.line_price", line.price())
                    : Component.translatable(line.problem(), line.available());
            Ui.text(g, font, status, left + 32, y + 14, textW,
                    line.problem().isEmpty() ? Ui.SUB : Ui.RED);
            // The hovered stack is only remembered here; its tooltip is drawn last so it sits
            // above the footer.
            if (Ui.inside(mouseX, mouseY, left + 12, y + 4, 16, 16)) hovered = line.lot();
            y += ROW_H;
        }
        drawPageNumber(g, lines.size(), per);

        Ui.text(g, font, Component.translatable("alvovik.checkout.total", total),
                left + 10, top + panelH - 54, panelW - 120, Ui.TEXT);
        Ui.text(g, font, Component.translatable("alvovik.checkout.spendable",
                com.alvovik.economy.Coins.text(spendable)), left + 10, top + panelH - 42, panelW - 120, Ui.DIM);
        // The problem text only appears when a problem key is set, the same condition that
        // disables Pay.
        if (!problem.isEmpty()) {
            Ui.text(g, font, problemText, left + 10, top + panelH - 26, panelW - 20, Ui.RED);
        }
        if (!hovered.isEmpty()) g.renderTooltip(font, hovered, mouseX, mouseY);
    }
}
