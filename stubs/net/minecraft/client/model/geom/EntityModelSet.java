// Stand-in for Minecraft 1.21.1: EntityModelSet, bakes entity model layers into parts.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        // Never throws for an unknown layer.
        return new ModelPart(layer);
    }
}
