/*
 * Customizes the shop block's item. A custom renderer draws it, and its name includes its material
 * when one is found. A glint and green tooltip lines mark stacks that carry a shop link or
 * register links.
 */
package com.alvovik.shop;

import com.alvovik.client.ShopItemRenderer;
import com.alvovik.registry.ModDataComponents;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Block item for the shops: renders via {@link ShopItemRenderer} and shows a glint while the
 * stack carries a shop/register link.
 */
public class ShopBlockItem extends BlockItem {

    public ShopBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // One shared renderer instance serves every stack of this item.
                return ShopItemRenderer.INSTANCE;
            }
        });
    }

    @Override
    public Component getName(ItemStack stack) {
        ShopMaterial material = ShopMaterial.of(stack);
        // Without a recognized material the plain block name is used; otherwise the variant key
        // takes the material's translated name as its argument.
        if (material == null) return super.getName(stack);
        return Component.translatable(getDescriptionId() + ".variant",
                Component.translatable(material.langKey()));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Either link component alone gives the glint, even when the register link list is empty.
        return stack.has(ModDataComponents.SHOP_LINK.get())
                || stack.has(ModDataComponents.REGISTER_LINKS.get())
                || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        ShopLink link = stack.get(ModDataComponents.SHOP_LINK.get());
        if (link != null) {
            tooltip.add(Component.translatable("alvovik.link.shop", link.shopName())
                    .withStyle(ChatFormatting.GREEN));
        }
        RegisterLinks links = stack.get(ModDataComponents.REGISTER_LINKS.get());
        // The case count line appears only when at least one case is linked, while a shop link
        // always shows its name.
        if (links != null && !links.cases().isEmpty()) {
            tooltip.add(Component.translatable("alvovik.link.cases", links.cases().size())
                    .withStyle(ChatFormatting.GREEN));
        }
    }
}
