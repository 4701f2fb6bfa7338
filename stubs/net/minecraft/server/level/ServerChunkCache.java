// Stand-in for Minecraft 1.21.1: ServerChunkCache, the server level's chunks and its generator.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    /**
     * Every level gets the same plain generator, unlike the game, where each dimension has its
     * own.
     */
    private final ChunkGenerator generator = new ChunkGenerator();

    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }
}
