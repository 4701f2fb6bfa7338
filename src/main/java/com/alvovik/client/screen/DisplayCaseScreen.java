/*
 * Container screen for a display case: lot and price fields plus, depending on menu.server, either
 * a link/unlink button or a sells/buys toggle with a daily limit field. Each edit sends an action
 * packet at once; the screen keeps no listing of its own. Every tick it reads the synced state
 * back from the menu (linked, buys, price) to refresh the button labels and the price field. The
 * allowed price depends on the price slot: empty means coins and MAX_COIN_PRICE, otherwise
 * MAX_ITEM_PRICE. keyPressed sends keys to whichever field is focused so typing does not trigger
 * inventory shortcuts.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientHooks;
import com.alvovik.network.ServerActions;
import com.alvovik.registry.ModItems;
import com.alvovik.shop.DisplayCaseBlockEntity;
import com.alvovik.shop.DisplayCaseMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** The display case: the sold item, its lot size and price, plus link or server-case controls. */
public class DisplayCaseScreen extends AbstractContainerScreen<DisplayCaseMenu> {

    /**
     * Arrow sprite from the vanilla villager trade screen, drawn between the sold item and the
     * price.
     */
    private static final ResourceLocation TRADE_ARROW = ResourceLocation.withDefaultNamespace("container/villager/trade_arrow");
    /**
     * Row holding the sold item, the lot field and the price field. LINK_Y and SERVER_Y share a
     * value because only one of the two control sets is ever built.
     */
    private static final int Y = 62;
    private static final int SELL_X = 8;
    private static final int LINK_Y = 84;
    private static final int SERVER_Y = 84;

    private EditBox lot;
    private EditBox price;
    private Button link;
    private Button mode;       // server case: sells ↔ buys
    private EditBox limit;     // server case: daily cap (empty = unlimited)
    /**
     * Snapshots compared in containerTick to notice when the server price or the price item
     * changes.
     */
    private long lastServerPrice;
    private ItemStack lastPriceItem = ItemStack.EMPTY;

    public DisplayCaseScreen(DisplayCaseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        // Panel ends 82 below the menu's inventory top, so the inventory label at imageHeight - 94
        // sits 12 above inventoryY.
        this.imageHeight = menu.inventoryY + 82;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        lot = new EditBox(font, leftPos + SELL_X + 28, topPos + Y, 24, 16, Component.translatable("alvovik.case.lot"));
        // Two digits plus the filter allow 0 to 64. An empty field is allowed while typing; send
        // then ignores it because it does not parse.
        lot.setMaxLength(2);
        lot.setFilter(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit)
                && Integer.parseInt(s) <= 64);
        // The value is set before the responder is attached, so filling in the starting value does
        // not send a packet.
        lot.setValue(String.valueOf(menu.initialLot));
        lot.setResponder(s -> send());
        addRenderableWidget(lot);

        price = new EditBox(font, leftPos + DisplayCaseMenu.PRICE_X + 28, topPos + Y, 44, 16, Component.translatable("alvovik.case.price"));
        price.setMaxLength(8);
        // maxPrice is checked on each edit, so the cap follows whatever currently sits in the
        // price slot.
        price.setFilter(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit)
                && Long.parseLong(s) <= maxPrice());
        price.setValue(String.valueOf(menu.initialPrice));
        price.setResponder(s -> send());
        addRenderableWidget(price);

        lastServerPrice = menu.initialPrice;
        lastPriceItem = priceItem().copy();

        if (!menu.server) {
            // Sends unlink or link depending on the current synced state; the label only changes
            // once the menu reports the new state in containerTick.
            link = addRenderableWidget(Button.builder(linkLabel(),
                            b -> ClientHooks.send(menu.linked()
                                            ? ServerActions.CASE_UNLINK : ServerActions.CASE_LINK,
                                    menu.pos, new CompoundTag()))
                    .bounds(leftPos + imageWidth - 8 - 46, topPos + LINK_Y, 46, 14).build());
        } else {
            // Server case: mode toggle and daily limit on one line.
            mode = addRenderableWidget(Button.builder(modeLabel(), b -> {
                        var m = new CompoundTag();
                        // Asks for the opposite of the current synced mode, so the toggle always
                        // works from the server's state.
                        m.putBoolean("buys", !menu.buys());
                        ClientHooks.send(ServerActions.CASE_SET_MODE, menu.pos, m);
                    })
                    .bounds(leftPos + SELL_X, topPos + SERVER_Y, 54, 16).build());
            limit = new EditBox(font, leftPos + imageWidth - 8 - 44 - 40, topPos + SERVER_Y, 40, 16,
                    Component.translatable("alvovik.case.per_day"));
            limit.setMaxLength(4);
            // Digits only and at most four characters, so the limit parses to 0 through 9999; an
            // empty field shows the ∞ hint and is sent as 0.
            limit.setFilter(s -> s.chars().allMatch(Character::isDigit));
            limit.setHint(Component.literal("∞"));
            // A limit of 0 or less starts as an empty field, and as with lot, the value is set
            // before the responder exists.
            limit.setValue(menu.initialLimit > 0 ? String.valueOf(menu.initialLimit) : "");
            limit.setResponder(s -> {
                var m = new CompoundTag();
                m.putInt("limit", s.isEmpty() ? 0 : Integer.parseInt(s));
                ClientHooks.send(ServerActions.CASE_SET_LIMIT, menu.pos, m);
            });
            addRenderableWidget(limit);
        }
    }

    private Component modeLabel() {
        return Component.translatable(menu.buys() ? "alvovik.case.buys" : "alvovik.case.sells");
    }

    private Component linkLabel() {
        return Component.translatable(menu.linked() ? "alvovik.case.unlink" : "alvovik.case.link");
    }

    private ItemStack priceItem() {
        return menu.slots.get(DisplayCaseMenu.PRICE_SLOT).getItem();
    }

    private long maxPrice() {
        return priceItem().isEmpty() ? DisplayCaseBlockEntity.MAX_COIN_PRICE : DisplayCaseBlockEntity.MAX_ITEM_PRICE;
    }

    /**
     * First non-empty stock slot, shown as the item being sold.
     */
    private ItemStack selling() {
        for (int i = 0; i < DisplayCaseBlockEntity.STOCK_SLOTS; i++) {
            ItemStack s = menu.slots.get(i).getItem();
            if (!s.isEmpty()) return s;
        }
        return ItemStack.EMPTY;
    }

    private void send() {
        // Guards against a responder firing before both fields exist during init.
        if (lot == null || price == null) return;
        try {
            long p = Long.parseLong(price.getValue());
            int l = Integer.parseInt(lot.getValue());
            // Nothing is sent unless both values are positive; for example, lot "" or price "0" is
            // dropped silently.
            if (p <= 0 || l <= 0) return;
            var data = new CompoundTag();
            data.putLong("price", p);
            data.putInt("lot", l);
            ClientHooks.send(ServerActions.CASE_SET_LISTING, menu.pos, data);
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (link != null) link.setMessage(linkLabel());
        if (mode != null) mode.setMessage(modeLabel());
        // When the price item changes, unfocus the price field so the server's price can show again.
        if (!ItemStack.isSameItemSameComponents(lastPriceItem, priceItem())
                || lastPriceItem.isEmpty() != priceItem().isEmpty()) {
            lastPriceItem = priceItem().copy();
            price.setFocused(false);
        }
        long serverPrice = menu.price();
        // A server price is only adopted when it changed and is positive, and it never overwrites
        // the field while the player is typing in it.
        if (serverPrice != lastServerPrice && serverPrice > 0) {
            lastServerPrice = serverPrice;
            if (!price.isFocused() && !price.getValue().equals(String.valueOf(serverPrice))) {
                price.setValue(String.valueOf(serverPrice));
            }
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Inventory keys (E, number keys) must not close the screen while typing into the fields.
        for (EditBox box : new EditBox[]{lot, price, limit}) {
            if (box != null && box.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
                return box.keyPressed(keyCode, scanCode, modifiers) || box.canConsumeInput();
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Left empty because the whole backdrop is drawn in renderBackground.
     */
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        for (Slot slot : menu.slots) {
            // The price slot gets a gold border to set it apart from stock and inventory slots.
            frame(g, leftPos + slot.x, topPos + slot.y, slot.index == DisplayCaseMenu.PRICE_SLOT ? Ui.GOLD : Ui.BORDER_INNER);
        }
        // Frame for the sold item, then the trade arrow.
        frame(g, leftPos + SELL_X, topPos + Y, Ui.BORDER_INNER);
        g.blitSprite(TRADE_ARROW, leftPos + 76, topPos + Y + 4, 10, 9);
    }

    /**
     * Draws an 18x18 border with a dark 16x16 well, the size of one item icon.
     */
    private static void frame(GuiGraphics g, int x, int y, int border) {
        g.fill(x - 1, y - 1, x + 17, y + 17, border);
        g.fill(x, y, x + 16, y + 16, 0xFF141010);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel's top-left corner.
        g.drawString(font, title, 8, 6, Ui.GOLD, true);
        if (menu.server) {
            Component server = Component.translatable("alvovik.case.server");
            g.drawString(font, server, imageWidth - 8 - font.width(server), 6, Ui.PURPLE, true);
        }
        g.renderItem(selling(), SELL_X, Y);
        // A coin icon stands in for an empty price slot, meaning the price is in coins; render
        // gives it a matching tooltip.
        if (priceItem().isEmpty()) g.renderItem(new ItemStack(ModItems.COPPER_COIN.get()), DisplayCaseMenu.PRICE_X, Y);
        g.drawString(font, "×", SELL_X + 20, Y + 4, Ui.SUB, true);
        g.drawString(font, "×", 118, Y + 4, Ui.SUB, true);

        if (!menu.server) {
            Component status = menu.linked()
                    ? Component.literal("✔ ").append(menu.shopName).withStyle(ChatFormatting.GREEN)
                    : Component.translatable("alvovik.case.not_linked").withStyle(ChatFormatting.RED);
            // Trimmed to leave room for the 46-wide link button on the same line.
            g.drawString(font, Ui.ellipsize(font, status, imageWidth - 16 - 50), 8, 87, Ui.TEXT, true);
        }

        if (menu.server) {
            g.drawString(font, Component.translatable("alvovik.case.per_day"),
                    imageWidth - 8 - 40, Y + 26, Ui.SUB, true);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // No tooltips while an item is carried.
        if (!menu.getCarried().isEmpty()) return;
        // Tooltip priority: the coin hint, then the sold item, then the normal slot tooltips.
        if (priceItem().isEmpty() && Ui.inside(mouseX, mouseY, leftPos + DisplayCaseMenu.PRICE_X, topPos + Y, 16, 16)) {
            g.renderTooltip(font, Component.translatable("alvovik.case.coins"), mouseX, mouseY);
        } else if (!selling().isEmpty() && Ui.inside(mouseX, mouseY, leftPos + SELL_X, topPos + Y, 16, 16)) {
            g.renderTooltip(font, selling(), mouseX, mouseY);
        } else {
            renderTooltip(g, mouseX, mouseY);
        }
    }
}
