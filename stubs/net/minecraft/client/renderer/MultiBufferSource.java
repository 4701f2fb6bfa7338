// Stand-in for Minecraft 1.21.1: MultiBufferSource, vertex buffers by render type; all discard here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
    }
}
