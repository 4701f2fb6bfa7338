/*
 * Each frame, reads the block the crosshair targets and, for a display case or shop register,
 * builds styled text lines and an item icon, then draws them as a tooltip box near the screen
 * centre. Display cases show the item name and then either server shop price, limit and label, or
 * player shop status, price, stock and name; registers show their name and owner. Nothing is drawn
 * for other blocks, misses, an empty case, a hidden GUI or an open screen.
 */
package com.alvovik.client;

import com.alvovik.shop.DisplayCaseBlockEntity;
import com.alvovik.shop.ShopMaterial;
import com.alvovik.shop.ShopRegisterBlockEntity;
import com.alvovik.util.ItemSpecs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * When you look at a display case or shop register, this HUD layer previews
 * the price, stock and shop name next to the crosshair, without opening a screen.
 */
public final class ShopLookupHud implements LayeredDraw.Layer {

    /** Price plus the lot size when more than one leaves per sale. */
    public static Component priceTag(DisplayCaseBlockEntity c) {
        // A lot size of 4 wraps the single-unit price in the lot tag with 4; a lot size of 1 or
        // less shows the price alone.
        return c.lotSize() > 1
            ? Component.translatable("alvovik.case.tag", c.lotSize(), c.priceText(1))
            : c.priceText(1);
    }

    /** The daily limit, or a note that there is none. */
    private static Component limitLine(DisplayCaseBlockEntity c) {
        // Any limit of zero or below counts as unlimited.
        MutableComponent l = c.dailyLimit() > 0
            ? Component.translatable("alvovik.case.limit", c.dailyLimit())
            : Component.translatable("alvovik.case.unlimited");
        return l.withStyle(ChatFormatting.GRAY);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null || mc.level == null) return;
        // The pattern binds hit only for block hits, and the type check also rejects misses.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;

        BlockEntity be = mc.level.getBlockEntity(hit.getBlockPos());
        List<Component> lines = new ArrayList<>();
        ItemStack icon;
        if (be instanceof DisplayCaseBlockEntity c) {
            // Nothing on display, nothing to preview.
            if (c.template().isEmpty()) return;
            icon = c.template();
            lines.add(ItemSpecs.displayName(c.template()).copy().withStyle(ChatFormatting.WHITE));
            if (c.isServer()) {
                // Buying cases show the wrapped price in green, selling cases show it in gold.
                lines.add(c.buys()
                    ? Component.translatable("alvovik.case.buys_tag", priceTag(c)).withStyle(ChatFormatting.GREEN)
                    : priceTag(c).copy().withStyle(ChatFormatting.GOLD));
                lines.add(limitLine(c));
                lines.add(Component.translatable("alvovik.shop.server_name").withStyle(ChatFormatting.DARK_PURPLE));
            } else if (c.register() == null) {
                lines.add(Component.translatable("alvovik.pshop.not_for_sale").withStyle(ChatFormatting.GRAY));
            } else if (c.lotsAvailable() == 0) {
                lines.add(Component.translatable("alvovik.case.sold_out").withStyle(ChatFormatting.RED));
            } else {
                lines.add(priceTag(c).copy().withStyle(ChatFormatting.GOLD));
                lines.add(Component.translatable("alvovik.case.stock", c.stockCount())
                    .withStyle(ChatFormatting.GRAY));
            }
            // The shop name is added only for player cases with a register, after whichever status
            // line was chosen.
            if (!c.isServer() && c.register() != null && !c.shopName().isEmpty())
                lines.add(Component.literal(c.shopName()).withStyle(ChatFormatting.DARK_GRAY));
        } else if (be instanceof ShopRegisterBlockEntity r) {
            var material = r.getBlockState().getValue(ShopMaterial.PROPERTY);
            icon = material.stack(r.getBlockState().getBlock(), null);
            lines.add(Component.literal(r.displayName()).withStyle(ChatFormatting.GOLD));
            if (!r.ownerName().isEmpty())
                lines.add(Component.literal(r.ownerName()).withStyle(ChatFormatting.GRAY));
        } else return;

        int textW = 0;
        for (Component line : lines) textW = Math.max(textW, mc.font.width(line));
        // 20 reserves the 16-pixel icon plus a gap and matches the text's x + 20.
        int w = 20 + textW;
        // Lines are 10 pixels apart, minus the trailing gap, with the icon's 16 as a minimum: 3
        // lines give 29 and 1 line gives 16.
        int h = Math.max(16, lines.size() * 10 - 1);

        // Just below and to the right of the crosshair, kept inside the screen.
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        // With sw 480 and w 120 this is min(252, 354), so 252; on narrow screens the box clamps 6
        // pixels from the right edge.
        int x = Math.min(sw / 2 + 12, sw - w - 6);
        int y = Math.min(sh / 2 + 10, sh - h - 30);

        TooltipRenderUtil.renderTooltipBackground(g, x, y, w, h, 400);
        g.pose().pushPose();
        // Raise the icon and text to the background's depth of 400 so they draw over it.
        g.pose().translate(0, 0, 400);
        // Centres the icon vertically: with h 29 it sits at y + 6.
        g.renderItem(icon, x, y + (h - 16) / 2);
        for (int i = 0; i < lines.size(); i++)
            g.drawString(mc.font, lines.get(i), x + 20, y + i * 10, 0xFFFFFFFF, true);
        // Restores the pose so later layers are not shifted in depth.
        g.pose().popPose();
    }
}
