/*
 * Item whose tooltip reads the attached shopping list: the shop name, then up to eight entry
 * lines, then a count of the rest. lotText formats one entry line and is public so other code can
 * reuse it.
 */
package com.alvovik.shop;

import com.alvovik.registry.ModDataComponents;
import com.alvovik.util.ItemSpecs;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

/** Item carrying a shopping list; its tooltip lists the entries. */
public class ShoppingListItem extends Item {
    public ShoppingListItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext context,
            java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        // The component is null on a stack that has no list attached.
        ShoppingList list = stack.get(ModDataComponents.SHOPPING_LIST.get());
        if (list == null || list.entries().isEmpty()) {
            tooltip.add(net.minecraft.network.chat.Component.translatable("alvovik.slist.empty")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        tooltip.add(net.minecraft.network.chat.Component
                .translatable("alvovik.slist.for", list.shopName())
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        int shown = 0;
        for (ShoppingList.Entry e : list.entries()) {
            // The post-increment lets the first eight entries print; at the ninth, the overflow
            // line is added and the loop stops. For example, 11 entries show eight lines and then
            // a "more" line with 3.
            if (shown++ >= 8) {
                tooltip.add(net.minecraft.network.chat.Component
                        .translatable("alvovik.slist.more", list.entries().size() - 8)
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                break;
            }
            tooltip.add(net.minecraft.network.chat.Component.literal(" • ")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
                    .append(lotText(e.units(), e.display()).withStyle(net.minecraft.ChatFormatting.GRAY)));
        }
    }

    /** One list line: units and item name, plus the lot size when a lot holds more than one item. */
    public static net.minecraft.network.chat.MutableComponent lotText(
            int units, net.minecraft.world.item.ItemStack lot) {
        // A lot of 16 bought 3 times uses line_lot with (3, 16, name); a single-item lot uses line
        // with (units, name).
        return lot.getCount() > 1
                ? net.minecraft.network.chat.Component.translatable("alvovik.slist.line_lot",
                        units, lot.getCount(), ItemSpecs.displayName(lot))
                : net.minecraft.network.chat.Component.translatable("alvovik.slist.line",
                        units, ItemSpecs.displayName(lot));
    }
}
