// Stand-in for Minecraft 1.21.1: BlockEntityRenderDispatcher, the block entity renderers by type; runs them on request.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Renderers are built on first lookup from providers given to register and cached per type, unlike
 * the game, which builds them on resource reload; render uses a fresh pose stack and full-bright
 * light, not the level's light.
 */
public class BlockEntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public <E extends BlockEntity> void register(BlockEntityType<? extends E> type, BlockEntityRendererProvider<E> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRendererProvider<?> provider = providers.get(type);
        if (provider == null) {
            return null;
        }
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(type, t -> provider.create(
                new BlockEntityRendererProvider.Context(this, minecraft.getBlockRenderer(), minecraft.getItemRenderer(),
                        minecraft.getEntityRenderDispatcher(), minecraft.getEntityModels(), minecraft.font)));
    }

    /** Runs the block entity's renderer, if it has one, at full light; it draws nowhere. */
    public <E extends BlockEntity> boolean render(E blockEntity, float partialTick) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) {
            return false;
        }
        renderer.render(blockEntity, partialTick, new PoseStack(), new MultiBufferSource.BufferSource(),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        return true;
    }
}
