// Stand-in for Minecraft 1.21.1: StructureStart, one placed structure: its kind, start chunk and box.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    /** What lookups return where no structure is. */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new BoundingBox(0, 0, 0, 0, 0, 0));

    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final BoundingBox box;

    /**
     * The references count is ignored here; Minecraft keeps it.
     */
    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, BoundingBox box) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.box = box;
    }

    public boolean isValid() {
        return structure != null;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public BoundingBox getBoundingBox() {
        return box;
    }
}
