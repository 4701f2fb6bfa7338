// Stand-in for Minecraft 1.21.1: ChunkGenerator; generates nothing, but finds the structure starts the host placed.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkGenerator {
    /**
     * The nearest placed start of one of {@code structures} whose start chunk lies within
     * {@code radius} chunks (a square) of {@code pos}; the position is the centre of its box at the
     * box's floor. Null when none.
     */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                   BlockPos pos, int radius, boolean skipKnownStructures) {
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ChunkPos from = new ChunkPos(pos);
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans only placed starts and ignores skipKnownStructures; Minecraft searches structure
        // placements and can skip already-referenced starts.
        for (StructureStart start : level.getAllStructureStarts()) {
            Holder<Structure> holder = registry.wrapAsHolder(start.getStructure());
            if (!structures.contains(holder) || start.getChunkPos().getChessboardDistance(from) > radius) continue;
            var box = start.getBoundingBox();
            BlockPos at = new BlockPos(box.getCenter().getX(), box.minY(), box.getCenter().getZ());
            double d = at.distSqr(pos);
            if (d < bestDist) {
                bestDist = d;
                best = Pair.of(at, holder);
            }
        }
        return best;
    }
}
