/*
 * Draws a bold gold question mark with a dark outline over each quest board, only while
 * ClientData.deliveryReady() is true. AlvovikClient registers it for the QUEST_BOARD block entity.
 * The mark sits off the board according to its FACING, bobs with game time, turns toward the
 * camera, and is drawn full-bright.
 */
package com.alvovik.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvovik.block.QuestBoardBlock;
import com.alvovik.block.QuestBoardBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * A bobbing <b>?</b> over every quest board while a delivery is ready, as reported by
 * {@link ClientData#deliveryReady}.
 */
public class QuestBoardRenderer implements BlockEntityRenderer<QuestBoardBlockEntity> {
    /**
     * Built once as visual-order text and shared by every render call.
     */
    private static final FormattedCharSequence MARK = Component.literal("?")
            .withStyle(ChatFormatting.BOLD).getVisualOrderText();
    /**
     * Both colours are ARGB with full alpha.
     */
    private static final int GOLD = 0xFFFFC94A;
    private static final int OUTLINE = 0xFF3A2606;
    private final Font font;

    public QuestBoardRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    @Override
    public void render(QuestBoardBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (be.getLevel() == null || !ClientData.deliveryReady()) {
            return;
        }
        Direction facing = be.getBlockState().getValue(QuestBoardBlock.FACING);
        // Game ticks divided by 20 give seconds, and partialTick smooths the bob between ticks.
        float time = (be.getLevel().getGameTime() + partialTick) / 20f;

        pose.pushPose();
        // A quarter block out from the board's face, bobbing gently above it.
        pose.translate(0.5 - facing.getStepX() * 0.25, 1.3 + Mth.sin(time * 2.5f) * 0.06,
                0.5 - facing.getStepZ() * 0.25);
        // Applying the camera orientation makes the glyph always face the viewer.
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        // Each font pixel becomes 0.06 blocks, and the negative Y flips the font's downward Y axis
        // upright.
        pose.scale(0.06f, -0.06f, 0.06f);
        // Subtracting half the width centres the glyph horizontally, and -4 lifts it by about half
        // a glyph height.
        font.drawInBatch8xOutline(MARK, -font.width(MARK) / 2f, -4, GOLD, OUTLINE,
                pose.last().pose(), buffers, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(QuestBoardBlockEntity be) {
        // The box reaches one block above the board so the mark, drawn up to about 1.36 blocks
        // high, is not culled with the block.
        return new AABB(be.getBlockPos()).expandTowards(0, 1, 0);
    }
}
