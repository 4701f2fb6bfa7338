// Stand-in for Minecraft 1.21.1: StructureManager, which placed structure covers a position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    /** The start of {@code structure} whose box holds {@code pos}, or INVALID_START. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart s : level.getAllStructureStarts()) {
            // This stub tests the start's whole box, while the game tests only its pieces' boxes,
            // so positions in gaps between pieces match here but not in the game.
            if (s.getStructure() == structure && s.getBoundingBox().isInside(pos)) return s;
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        var registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (StructureStart s : level.getAllStructureStarts()) {
            if (registry.wrapAsHolder(s.getStructure()).is(tag) && s.getBoundingBox().isInside(pos)) return s;
        }
        return StructureStart.INVALID_START;
    }
}
