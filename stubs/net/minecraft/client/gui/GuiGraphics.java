// Stand-in for Minecraft 1.21.1: GuiGraphics, which here records what a screen or HUD draws (text, fills, items, tooltips) instead of drawing.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One recorded draw call; x/y are after the pose translation, x2/y2 the far corner of fills. */
    public record Drawn(Kind kind, int x, int y, int x2, int y2, int color, String text, ItemStack item) {
        @Override
        public String toString() {
            return switch (kind) {
                case TEXT -> String.format("text %d,%d #%08X \"%s\"", x, y, color, text);
                case FILL -> String.format("fill %d,%d..%d,%d #%08X", x, y, x2, y2, color);
                case ITEM -> String.format("item %d,%d %s", x, y, text);
                case TOOLTIP -> String.format("tooltip %d,%d [%s]", x, y, text);
                case ENTITY -> String.format("entity %d,%d..%d,%d %s", x, y, x2, y2, text);
            };
        }
    }

    public enum Kind { TEXT, FILL, ITEM, TOOLTIP, ENTITY }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // --- what was drawn (for the host driver) ---------------------------------------------------

    public List<Drawn> drawn() {
        return drawn;
    }

    public List<Drawn> texts() {
        return drawn.stream().filter(d -> d.kind == Kind.TEXT).toList();
    }

    // --- state -------------------------------------------------------------------------------

    public PoseStack pose() {
        return pose;
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] r = {minX, minY, maxX, maxY};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            r = new int[]{Math.max(minX, outer[0]), Math.max(minY, outer[1]),
                    Math.min(maxX, outer[2]), Math.min(maxY, outer[3])};
        }
        scissors.addLast(r);
    }

    public void disableScissor() {
        scissors.pollLast();
    }

    private int[] at(float x, float y) {
        Vector3f v = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        return new int[]{Math.round(v.x), Math.round(v.y)};
    }

    private boolean clipped(int x, int y) {
        int[] s = scissors.peekLast();
        return s != null && (x < s[0] || y < s[1] || x >= s[2] || y >= s[3]);
    }

    private void record(Kind kind, float x, float y, int color, String text, ItemStack item) {
        int[] p = at(x, y);
        // In this stub, only the start point is tested against the scissor. Text or an item that
        // begins inside the clip is recorded whole, and one that begins just outside is dropped.
        // Minecraft instead clips each drawn pixel.
        if (!clipped(p[0], p[1])) {
            drawn.add(new Drawn(kind, p[0], p[1], p[0], p[1], color, text, item));
        }
    }

    // --- text --------------------------------------------------------------------------------

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        record(Kind.TEXT, x, y, color, text, null);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    // --- shapes and images -------------------------------------------------------------------

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, 0, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        int[] a = at(Math.min(minX, maxX), Math.min(minY, maxY));
        int[] b = at(Math.max(minX, maxX), Math.max(minY, maxY));
        int[] s = scissors.peekLast();
        if (s != null) {
            a = new int[]{Math.max(a[0], s[0]), Math.max(a[1], s[1])};
            b = new int[]{Math.min(b[0], s[2]), Math.min(b[1], s[3])};
        }
        if (a[0] < b[0] && a[1] < b[1]) {
            drawn.add(new Drawn(Kind.FILL, a[0], a[1], b[0], b[1], color, null, null));
        }
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        // In this stub, the gradient becomes a flat fill in colorFrom and colorTo is ignored.
        // Minecraft blends from colorFrom at the top to colorTo at the bottom.
        fill(minX, minY, maxX, maxY, colorFrom);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * In this stub, nothing is drawn or recorded. Minecraft draws the named sprite from the GUI
     * atlas into the given box.
     */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    // --- items, tooltips, entities -----------------------------------------------------------

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            record(Kind.ITEM, x, y, 0, describe(stack), stack);
        }
    }

    /** The count (and damage) overlay; the count is already part of the recorded item. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    private static String describe(ItemStack stack) {
        return stack.getCount() + "x " + stack.getHoverName().getString();
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        recordTooltip(List.of(text.getString()), mouseX, mouseY);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, Screen.getTooltipFromItem(minecraft, stack), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        recordTooltip(lines.stream().map(Font::plain).toList(), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY) {
        recordTooltip(lines.stream().map(FormattedText::getString).toList(), mouseX, mouseY);
    }

    private void recordTooltip(List<String> lines, int mouseX, int mouseY) {
        if (!lines.isEmpty()) {
            // Tooltips draw above everything and ignore the scissor.
            drawn.add(new Drawn(Kind.TOOLTIP, mouseX + 12, mouseY - 12, mouseX + 12, mouseY - 12, 0,
                    String.join(" | ", lines), null));
        }
    }

    /** An entity portrait (inventory-style model) drawn in a box. */
    public void recordEntity(int x1, int y1, int x2, int y2, LivingEntity entity) {
        int[] a = at(x1, y1);
        int[] b = at(x2, y2);
        drawn.add(new Drawn(Kind.ENTITY, a[0], a[1], b[0], b[1], 0, entity.getName().getString(), null));
    }
}
