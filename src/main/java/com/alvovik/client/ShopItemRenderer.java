/*
 * One shared item renderer that draws a block item with its block model instead of an item model,
 * and draws nothing for items that are not block items. It starts from the block's default state,
 * applies any properties stored in the stack's BLOCK_STATE component, and passes the result to the
 * block renderer. The caller's pose, buffers, light and overlay are used unchanged, and the
 * display context is ignored.
 */
package com.alvovik.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a block item as its block model. One shared instance.
 */
public final class ShopItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created eagerly when the class loads, and the constructor reads Minecraft.getInstance(). The
     * class must therefore first be used on the client after the game instance exists.
     */
    public static final ShopItemRenderer INSTANCE = new ShopItemRenderer();

    private ShopItemRenderer() {
        // The parent constructor needs the block-entity dispatcher and the entity models, though
        // renderByItem here uses neither.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        if (!(stack.getItem() instanceof BlockItem block)) {
            return;
        }
        BlockState state = block.getBlock().defaultBlockState();
        // Apply the block state stored on the stack, so a top slab renders on top.
        BlockItemStateProperties props = stack.get(DataComponents.BLOCK_STATE);
        if (props != null) {
            state = props.apply(state);
        }
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, pose, buffer, light, overlay);
    }
}
