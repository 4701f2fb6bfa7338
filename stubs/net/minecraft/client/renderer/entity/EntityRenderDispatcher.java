// Stand-in for Minecraft 1.21.1: EntityRenderDispatcher, the entity renderers by type and the camera; runs renderers on request.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Renderers are built on first lookup and cached per type, not on resource reload; render uses the
 * entity's current yaw, a fresh pose stack and full light, and the camera orientation stays the
 * identity rotation, never set from a camera as in the game.
 */
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        EntityRendererProvider<?> provider = providers.get(type);
        if (provider == null) {
            return null;
        }
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(type, t -> provider.create(
                new EntityRendererProvider.Context(this, minecraft.getItemRenderer(), itemInHandRenderer,
                        minecraft.getEntityModels(), minecraft.font)));
    }

    /** Runs the entity's renderer, if it has one, at full light; it draws nowhere. */
    public <T extends Entity> boolean render(T entity, float partialTick) {
        EntityRenderer<? super T> renderer = getRenderer(entity);
        if (renderer == null) {
            return false;
        }
        renderer.render(entity, entity.getYRot(), partialTick, new PoseStack(), new MultiBufferSource.BufferSource(),
                LightTexture.FULL_BRIGHT);
        return true;
    }
}
