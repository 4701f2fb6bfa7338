// Stand-in for Minecraft 1.21.1: ModelLayers, the vanilla entity model layer ids the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation VILLAGER =
            new ModelLayerLocation(ResourceLocation.withDefaultNamespace("villager"), "main");

    private ModelLayers() {
    }
}
