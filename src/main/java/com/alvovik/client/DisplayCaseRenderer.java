/*
 * Renders a display case's template item above the block, rotated to the block's facing. Items
 * whose model reports 3D GUI rendering stand upright at 0.4 scale, while flat items are laid on
 * their back at 0.5 scale. All transforms sit inside one push/pop pair so they don't leak into
 * later rendering.
 */
package com.alvovik.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alvovik.shop.DisplayCaseBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the case's template stack on top of the block, turned to the block's facing.
 */
public class DisplayCaseRenderer implements BlockEntityRenderer<DisplayCaseBlockEntity> {

    private static final float CUSHION = 0.75f;

    private final ItemRenderer items;

    public DisplayCaseRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(DisplayCaseBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        ItemStack stack = be.template();
        // An empty template or a block entity without a level draws nothing, and the pose stack is
        // left untouched.
        if (stack.isEmpty() || be.getLevel() == null) {
            return;
        }
        pose.pushPose();
        // Items with a 3D model stand upright and smaller; flat items are laid down.
        boolean blockItem = items.getModel(stack, be.getLevel(), null, 0).isGui3d();
        // Mirrors the facing's yaw, e.g. north (180°) turns 0° and south (0°) turns 180°.
        float turn = 180f - be.facing().toYRot();
        if (blockItem) {
            pose.translate(0.5, 0.85, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(turn));
            pose.scale(0.4f, 0.4f, 0.4f);
        } else {
            pose.translate(0.5, 0.77, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(turn));
            // A −90° turn about X lays the flat item on its back on the case's top.
            pose.mulPose(Axis.XP.rotationDegrees(-90));
            pose.scale(0.5f, 0.5f, 0.5f);
        }
        items.renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffer, be.getLevel(), (int) be.getBlockPos().asLong());
        pose.popPose();
    }
}
