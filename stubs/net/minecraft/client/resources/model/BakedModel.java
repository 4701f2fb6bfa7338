// Stand-in for Minecraft 1.21.1: BakedModel, only whether an item model is 3D in GUIs.
package net.minecraft.client.resources.model;

public interface BakedModel {
    boolean isGui3d();
}
