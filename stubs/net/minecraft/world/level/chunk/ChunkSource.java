// Stand-in for Minecraft 1.21.1: ChunkSource, a level's chunks (all count as loaded unless the host unloaded them).
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** With {@code load}, an unloaded chunk is loaded first. */
    @Nullable
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        if (load) level.setChunkLoaded(chunkX, chunkZ, true);
        return getChunkNow(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }
}
