// Stand-in for Minecraft 1.21.1: MerchantScreen, the trading screen: the offers the server sent as buttons, the payment and result slots, the inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int SHOWN = 7;
    private MerchantOffers shown;
    private int scrollOff;

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 276;
        inventoryLabelX = 107;
    }

    /** One button per shown offer (the offers come from the server after the menu opens, and again after each trade). */
    @Override
    protected void init() {
        super.init();
        shown = menu.getOffers();
        scrollOff = Math.max(0, Math.min(scrollOff, shown.size() - SHOWN));
        for (int i = scrollOff; i < Math.min(shown.size(), scrollOff + SHOWN); i++) {
            int index = i;
            addRenderableWidget(new Button(leftPos + 5, topPos + 18 + (i - scrollOff) * 20, 88, 20, Component.literal(describe(shown.get(i))), b -> trade(index)) {
                @Override
                protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF6F6F6F); // the game draws the offer's items here
                }
            });
        }
    }

    private static String describe(MerchantOffer offer) {
        String cost = count(offer.getCostA()) + (offer.getCostB().isEmpty() ? "" : " + " + count(offer.getCostB()));
        return cost + " -> " + count(offer.getResult()) + (offer.isOutOfStock() ? " (out of stock)" : "");
    }

    private static String count(ItemStack stack) {
        return stack.getCount() + " " + stack.getHoverName().getString();
    }

    /**
     * As a player trades: the offer picked from the list (the server moves its payment into the payment slots),
     * then the result taken and put down in the inventory.
     */
    private void trade(int index) {
        // This also takes the result and puts it down; a game trade button only selects the offer.
        menu.setSelectionHint(index);
        minecraft.gameMode.handleSelectTrade(menu.containerId, index);
        slotClicked(menu.getSlot(2), 2, 0, ClickType.PICKUP);
        for (int i = 3; i < menu.slots.size() && !menu.getCarried().isEmpty(); i++) {
            Slot slot = menu.slots.get(i);
            ItemStack there = slot.getItem();
            if (there.isEmpty() || ItemStack.isSameItemSameComponents(there, menu.getCarried()) && there.getCount() < slot.getMaxStackSize(there)) {
                slotClicked(slot, i, 0, ClickType.PICKUP);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (shown.size() <= SHOWN) return false;
        scrollOff -= (int) Math.signum(scrollY);
        rebuildWidgets();
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (menu.getOffers() != shown) rebuildWidgets();
        super.render(graphics, mouseX, mouseY, partialTick);
        if (shown.size() > SHOWN) { // the scroll bar, as text
            graphics.drawString(font, (scrollOff + 1) + "-" + (scrollOff + SHOWN) + " of " + shown.size(), leftPos + 5, topPos + 160, 0x404040, false);
        }
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 49 + imageWidth / 2 - font.width(title) / 2, 6, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
        graphics.drawString(font, Component.translatable("merchant.trades"), 5, 6, 0x404040, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
