// Stand-in for Minecraft 1.21.1: LevelChunk, a view of one chunk of a level (blocks, block entities, structure starts).
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    private boolean inside(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Reads the level at any position, even outside this chunk, while Minecraft's LevelChunk
        // reads its own sections by the low four bits of x and z.
        return level.getBlockState(pos);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    /** The block entities standing in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.getBlockEntities()) {
            if (inside(be.getBlockPos())) out.put(be.getBlockPos(), be);
        }
        return out;
    }

    @Override
    public Map<Structure, StructureStart> getAllStarts() {
        return level.getStartsIn(chunkPos);
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
