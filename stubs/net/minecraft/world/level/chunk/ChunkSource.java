// Stand-in for Minecraft 1.21.1: ChunkSource, a level's chunks (all count as loaded unless the host unloaded them).
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }
}
