// Stand-in for Minecraft 1.21.1 (Blaze3D): VertexConsumer, a vertex sink; nothing is drawn here.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer NONE = new VertexConsumer() { };
}
