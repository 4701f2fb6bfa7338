// Stand-in for Minecraft 1.21.1: MultiBufferSource, vertex buffers by render type; all discard here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return VertexConsumer.NONE;
        }

        public void endBatch() {
        }
    }
}
