package com.alvovik.client.screen;

import com.alvovik.client.ClientHooks;
import com.alvovik.util.Tags;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Shared base for every Alvovik panel, so they all look and lay out the same.
 *
 * <p>Subclasses call {@link #send} with an action id and a {@link CompoundTag} of arguments;
 * server-pushed data arrives through {@link #onScreenData}.
 */
public abstract class AlvovikScreen extends Screen {
    /** The block this screen talks to; every network action sent from here carries it. */
    protected final BlockPos pos;

    /**
     * Upper bounds only; init shrinks the panel to fit small windows.
     */
    private final int preferredWidth;
    private final int preferredHeight;

    /** Top-left of the panel, refreshed in {@link #init()}. */
    protected int left;

    protected int top;
    protected int panelW;
    protected int panelH;

    /** Current page for paged lists. */
    protected int page;

    private int selectedTabX;
    private int selectedTabY;
    /**
     * A value of -1 means no tab is selected; render skips the underline unless the width is
     * positive.
     */
    private int selectedTabW = -1;
    private int selectedTabH;

    protected AlvovikScreen(Component title, BlockPos pos, int preferredWidth, int preferredHeight) {
        super(title);
        this.pos = pos;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
    }

    /** Numeric id identifying this kind of screen. */
    public abstract int screenId();

    /** Server pushed data to this screen. */
    public void onScreenData(CompoundTag data) {}

    /** The player's profile changed. */
    public void onProfileUpdated() {}

    @Override
    protected void init() {
        // Keeps a 6-pixel margin on each side, then centres the panel.
        panelW = Math.min(preferredWidth, width - 12);
        panelH = Math.min(preferredHeight, height - 12);
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;
        // Cleared on every rebuild so a stale underline is not drawn; tab() sets it again for
        // whichever tab is selected.
        selectedTabW = -1;
    }

    /** Draws the dimmed background, the panel and {@link #drawBackdrop}, all behind the widgets. */
    @Override
    public final void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        drawPanel(g);
        drawBackdrop(g, mouseX, mouseY);
    }

    /** The window frame, placed at {@link #left}/{@link #top} with size {@link #panelW}/{@link #panelH}. */
    protected void drawPanel(GuiGraphics g) {
        Ui.panel(g, left, top, panelW, panelH);
    }

    /** Drawn after the panel but below the widgets — for row/cell backgrounds. */
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {}

    /** Renders the widgets, then the selected tab's underline and {@link #drawForeground}. */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Underline below the selected tab.
        if (selectedTabW > 0) {
            g.fill(
                    selectedTabX + 2,
                    selectedTabY + selectedTabH,
                    selectedTabX + selectedTabW - 2,
                    selectedTabY + selectedTabH + 2,
                    Ui.GOLD);
        }
        drawForeground(g, mouseX, mouseY);
    }

    /** Text and icons, in the panel's own coordinates; sits on top of the widgets. */
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- widget helpers -------------------------------------------------------

    protected Button button(Component label, int x, int y, int w, int h, Button.OnPress onPress) {
        return addRenderableWidget(Button.builder(label, onPress).bounds(x, y, w, h).build());
    }

    protected Button button(
            Component label, Component tooltip, int x, int y, int w, int h, Button.OnPress onPress) {
        return addRenderableWidget(
                Button.builder(label, onPress).bounds(x, y, w, h).tooltip(Tooltip.create(tooltip)).build());
    }

    /** A tab button. The selected one is disabled so it stops responding to clicks. */
    protected Button tab(Component label, int x, int y, int w, int h, boolean selected, Button.OnPress onPress) {
        Button b = button(label, x, y, w, h, onPress);
        // The selected tab is inactive, so clicking it does not rebuild the screen.
        b.active = !selected;
        if (selected) {
            selectedTabX = x;
            selectedTabY = y;
            selectedTabW = w;
            selectedTabH = h;
        }
        return b;
    }

    protected EditBox editBox(
            int x, int y, int w, String value, int maxLength, String hintKey, Consumer<String> responder) {
        EditBox box = new EditBox(font, x, y, w, 16, Component.translatable(hintKey));
        box.setMaxLength(maxLength);
        box.setValue(value);
        box.setHint(Component.translatable(hintKey).withStyle(ChatFormatting.DARK_GRAY));
        box.setResponder(responder);
        return addRenderableWidget(box);
    }

    // --- network --------------------------------------------------------------

    protected void send(int action, CompoundTag args) {
        ClientHooks.send(action, pos, args);
    }

    // --- paging ----------------------------------------------------------------

    protected static int pages(int count, int perPage) {
        // Ceiling division with at least one page. The inner max guards against a zero perPage;
        // for example, 9 items at 4 per page gives 3 pages.
        return Math.max(1, (count + perPage - 1) / Math.max(1, perPage));
    }

    /** Clamps {@link #page} and adds prev/next buttons when {@code count} items span several pages. */
    protected void pager(int count, int perPage) {
        int pages = pages(count, perPage);
        // Clamps the page when the list has shrunk, for example after handing in the last quest on
        // the final page.
        page = Math.max(0, Math.min(page, pages - 1));
        if (pages <= 1) {
            return;
        }
        int y = top + panelH - 20;
        int right = left + panelW - 8;
        Button prev = button(Component.literal("<"), right - 64, y, 20, 14, b -> {
            page--;
            rebuildWidgets();
        });
        Button next = button(Component.literal(">"), right - 20, y, 20, 14, b -> {
            page++;
            rebuildWidgets();
        });
        // The buttons are disabled at either end, so the page never goes out of range through
        // these callbacks.
        prev.active = page > 0;
        next.active = page < pages - 1;
    }

    protected void drawPageNumber(GuiGraphics g, int count, int perPage) {
        int pages = pages(count, perPage);
        if (pages <= 1) {
            return;
        }
        // Centred between the prev and next buttons placed by pager.
        g.drawCenteredString(font, (page + 1) + "/" + pages, left + panelW - 8 - 32, top + panelH - 17, Ui.SUB);
    }

    /** Args carrying one uuid under the given key. */
    protected static CompoundTag uuidArg(String key, UUID id) {
        CompoundTag tag = new CompoundTag();
        Tags.store(tag, key, UUIDUtil.CODEC, id);
        return tag;
    }
}
