/*
 * Renders guild NPCs with the vanilla villager model and base villager texture, and uses
 * role-dependent clothing layers for the look. The constructor adds head, outfit and
 * crossed-arms-item layers, and they draw in that order over the body. The outfit layer stacks the
 * plains robe and then the role's profession and level-badge textures, all taken from the vanilla
 * namespace. Each role's texture pair is looked up from a map built once when the class loads.
 */
package com.alvovik.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alvovik.guild.GuildNpc;
import com.alvovik.guild.GuildRole;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CrossedArmsItemLayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the guild NPC with the villager model and textures, dressed according to its role.
 */
public class GuildNpcRenderer extends MobRenderer<GuildNpc, VillagerModel<GuildNpc>> {

    /** The villager body beneath the outfit. */
    private static final ResourceLocation BODY =
            ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public GuildNpcRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new VillagerModel<>(context.bakeLayer(ModelLayers.VILLAGER)), 0.5f);
        addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getItemInHandRenderer()));
        // Added between the head and held-item layers, so clothing draws over the body and head
        // item and under the crossed-arms item.
        addLayer(new Outfit(this));
        addLayer(new CrossedArmsItemLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(GuildNpc npc) {
        // Every NPC uses the same body texture, and roles differ only through the outfit layer.
        return BODY;
    }

    /** Layers the plains robe, then the role's profession outfit and level badge. */
    private static final class Outfit extends RenderLayer<GuildNpc, VillagerModel<GuildNpc>> {

        private static final ResourceLocation CLOTHES =
                ResourceLocation.withDefaultNamespace("textures/entity/villager/type/plains.png");

        /** Each role's textures resolved once at class load, rather than reassembled every frame. */
        private static final Map<GuildRole, ResourceLocation[]> TEXTURES = new EnumMap<>(GuildRole.class);

        static {
            for (GuildRole role : GuildRole.values()) {
                // Index 0 is the profession outfit and index 1 the level badge, and render() draws
                // them in that order.
                TEXTURES.put(role, new ResourceLocation[]{
                        ResourceLocation.withDefaultNamespace(
                                "textures/entity/villager/profession/" + role.outfit + ".png"),
                        ResourceLocation.withDefaultNamespace(
                                "textures/entity/villager/profession_level/" + role.badge + ".png")});
            }
        }

        Outfit(RenderLayerParent<GuildNpc, VillagerModel<GuildNpc>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, GuildNpc npc,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // Invisible NPCs get no clothing layers at all.
            if (npc.isInvisible()) {
                return;
            }
            // Color -1 is opaque white, so each texture draws untinted; the robe goes first so
            // profession and badge cover it.
            renderColoredCutoutModel(getParentModel(), CLOTHES, pose, buffers, light, npc, -1);
            for (ResourceLocation texture : TEXTURES.get(npc.role())) {
                renderColoredCutoutModel(getParentModel(), texture, pose, buffers, light, npc, -1);
            }
        }
    }
}
