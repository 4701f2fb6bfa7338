// Stand-in for Minecraft 1.21.1: ItemRenderer, item models and item drawing in the world (nowhere here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Here isGui3d is true exactly for block items, not read from the model, and renderStatic sends
 * every stack to its custom extension renderer, which the game does only for built-in models.
 */
public class ItemRenderer {
    private BlockEntityWithoutLevelRenderer blockEntityRenderer;

    /** Block items have a 3D model; other items are flat. */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        boolean block = stack.getItem() instanceof BlockItem;
        return () -> block;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, context, pose, buffers, light, overlay);
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        if (blockEntityRenderer == null) {
            Minecraft mc = Minecraft.getInstance();
            blockEntityRenderer = new BlockEntityWithoutLevelRenderer(mc.getBlockEntityRenderDispatcher(),
                    mc.getEntityModels());
        }
        return blockEntityRenderer;
    }
}
