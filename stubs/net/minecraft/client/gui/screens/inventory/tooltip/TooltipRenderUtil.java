// Stand-in for Minecraft 1.21.1: TooltipRenderUtil, the tooltip box background.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public final class TooltipRenderUtil {
    public static final int BACKGROUND_COLOR = 0xF0100010;
    public static final int BORDER_COLOR_TOP = 0x505000FF;

    private TooltipRenderUtil() {
    }

    /**
     * Draws one outline in the top colour only, while the game's border fades to a darker bottom
     * colour.
     */
    public static void renderTooltipBackground(GuiGraphics graphics, int x, int y, int width, int height, int z) {
        graphics.fill(x - 3, y - 4, x + width + 3, y + height + 4, z, BACKGROUND_COLOR);
        graphics.renderOutline(x - 3, y - 3, width + 6, height + 6, BORDER_COLOR_TOP);
    }
}
