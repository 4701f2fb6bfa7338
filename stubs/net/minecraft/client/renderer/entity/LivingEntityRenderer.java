// Stand-in for Minecraft 1.21.1: LivingEntityRenderer, a model plus layers, each run in order (drawing nowhere).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * render only poses the model, with limb swing fixed at zero, and runs the layers; the game also
 * transforms the pose, draws the model and casts a shadow.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        pose.pushPose();
        float age = entity.tickCount + partialTick;
        float headYaw = entity.getYHeadRot() - entityYaw;
        float headPitch = entity.getXRot();
        model.setupAnim(entity, 0f, 0f, age, headYaw, headPitch);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(pose, buffers, light, entity, 0f, 0f, partialTick, age, headYaw, headPitch);
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
    }
}
