/*
 * Container screen for a shop register. An edit box sends the shop name to the server on every
 * change, and a button asks the server to run the menu's collect action. The panel and a framed
 * dark cell under each menu slot are drawn by hand in renderBackground instead of renderBg. Labels
 * show the title, the linked-case count from menu data slot 0 and the till and inventory headings.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientHooks;
import com.alvovik.network.ServerActions;
import com.alvovik.shop.ShopRegisterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

public class ShopRegisterScreen extends AbstractContainerScreen<ShopRegisterMenu> {
    private EditBox name;

    public ShopRegisterScreen(ShopRegisterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 206;
        // 206 - 94 gives 112, placing the inventory label just above the player inventory rows.
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();

        name = new EditBox(font, leftPos + 8, topPos + 18, 160, 16, Component.translatable("alvovik.register.name"));
        name.setMaxLength(32);
        // The value is set before the responder is attached, so filling in the stored name does
        // not send a rename action.
        name.setValue(menu.shopName);
        name.setHint(Component.literal(menu.defaultName));
        // Sends the shop name to the server on every edit.
        name.setResponder(s -> {
            CompoundTag args = new CompoundTag();
            args.putString("name", s);
            ClientHooks.send(ServerActions.REGISTER_RENAME, menu.pos, args);
        });
        addRenderableWidget(name);

        // Triggers the menu's collect action (button id 0) on the server.
        addRenderableWidget(Button.builder(Component.translatable("alvovik.register.collect"), b -> {
                    if (minecraft != null && minecraft.gameMode != null) {
                        // Sent with the menu's container id so the server routes the click to this
                        // open menu.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, ShopRegisterMenu.BUTTON_COLLECT);
                    }
                })
                .bounds(leftPos + 116, topPos + 36, 54, 14)
                .build());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box is focused, every key except Escape goes to it, and returning true
        // when it can take input keeps keys also bound elsewhere, such as the inventory key, from
        // reaching the container screen.
        if (name.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            return name.keyPressed(keyCode, scanCode, modifiers) || name.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The panel is drawn in renderBackground instead.
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Each slot gets an 18×18 border fill with a 16×16 dark fill inside, leaving a 1-pixel
        // frame.
        Ui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // A framed dark cell behind every slot.
        for (Slot slot : menu.slots) {
            g.fill(
                    leftPos + slot.x - 1,
                    topPos + slot.y - 1,
                    leftPos + slot.x + 17,
                    topPos + slot.y + 17,
                    Ui.BORDER_INNER);
            g.fill(
                    leftPos + slot.x,
                    topPos + slot.y,
                    leftPos + slot.x + 16,
                    topPos + slot.y + 16,
                    0xFF141010);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 7, Ui.GOLD, true);

        // Menu data slot 0 holds the linked count, right-aligned 8 pixels from the panel edge.
        Component cases = Component.translatable("alvovik.register.linked", menu.data.get(0));
        g.drawString(font, cases, imageWidth - 8 - font.width(cases), 7, Ui.SUB, true);

        g.drawString(font, Component.translatable("alvovik.register.till"), 8, 40, Ui.SUB, true);
        g.drawString(font, playerInventoryTitle, 8, 113, Ui.DIM, true);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they sit above the slots and widgets.
        renderTooltip(g, mouseX, mouseY);
    }
}
