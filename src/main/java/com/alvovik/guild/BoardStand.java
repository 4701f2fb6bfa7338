package com.alvovik.guild;

import com.alvovik.block.QuestBoardBlock;
import com.alvovik.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds the quest board stand, either at a clear, flat site found near a point or directly in
 * front of a player.
 */
public final class BoardStand {

    private BoardStand() {
    }

    /**
     * Searches rings of growing radius around the centre for a site that fits, builds the stand
     * there facing the centre and returns the board position; null if no site fits.
     */
    @Nullable
    public static BlockPos buildNear(ServerLevel level, BlockPos center) {
        for (int radius = 4; radius <= 14; radius += 2) {
            // The number of samples grows with the ring so the spacing stays roughly even. Radius
            // 4 gets 8 points and radius 14 gets 28.
            int samples = Math.max(8, radius * 2);
            for (int i = 0; i < samples; i++) {
                double angle = Math.PI * 2 * i / samples;
                int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
                // The board faces back toward the centre. getNearest snaps the offset to the
                // closest horizontal direction.
                Direction front = Direction.getNearest(center.getX() - x, 0.0F, center.getZ() - z);
                // A sample landing on the centre column has a zero offset, so it falls back to a
                // fixed facing.
                if (front.getAxis() == Direction.Axis.Y) front = Direction.SOUTH;
                BlockPos ground = fits(level, x, z, front);
                if (ground == null) continue;
                return build(level, ground, front);
            }
        }
        return null;
    }

    /**
     * The stand's origin if its footprint is loaded, level, on natural ground and clear above;
     * otherwise null.
     */
    @Nullable
    private static BlockPos fits(ServerLevel level, int x, int z, Direction front) {
        // A probe at the origin finds where the board cell lands for this facing. The corner is
        // then shifted so that the board, rather than the corner, sits on the sampled column.
        var probe = new Blueprint(level, BlockPos.ZERO, front);
        BlockPos board = probe.at(1, 0, 0);
        BlockPos corner = new BlockPos(x - board.getX(), 0, z - board.getZ());
        var bp = new Blueprint(level, corner, front);
        int ground = Integer.MIN_VALUE;
        for (int dx = 0; dx <= 2; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                BlockPos column = bp.at(dx, 0, dz);
                if (!level.hasChunkAt(column)) return null; // the whole stand must sit in loaded chunks
                // The heightmap gives the first free Y, so subtracting 1 gives the top solid
                // block. Leaves are ignored, so tree canopies do not count as ground.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.getX(), column.getZ()) - 1;
                // The first column sets the reference height. Every later column in the 3x2
                // footprint must match it exactly.
                if (ground == Integer.MIN_VALUE) ground = y;
                if (y != ground) return null;               // the footprint is level
                BlockPos foot = new BlockPos(column.getX(), y, column.getZ());
                BlockState under = level.getBlockState(foot);
                if (!(under.is(BlockTags.DIRT) || under.is(BlockTags.SAND)
                        || under.is(Blocks.GRAVEL) || under.is(BlockTags.BASE_STONE_OVERWORLD))) return null;
                for (int up = 1; up <= 4; up++) {     // and is clear for four blocks above
                    BlockState above = level.getBlockState(foot.above(up));
                    if (!above.isAir() && !above.canBeReplaced()) return null;
                }
            }
        }
        // The corner is lifted to the common ground height, and the base planks replace that top
        // layer.
        return new BlockPos(corner.getX(), ground, corner.getZ());
    }

    public static BlockPos buildInFront(ServerLevel level, BlockPos feet, Direction look) {
        // The stand faces back toward the player.
        Direction front = look.getOpposite();
        BlockPos board = new Blueprint(level, BlockPos.ZERO, front).at(1, 0, 0);
        // The board lands three blocks ahead of the player at foot-minus-one height. No site
        // checks are done, so whatever occupies the footprint gets overwritten.
        BlockPos corner = feet.below().relative(look, 3).subtract(board);
        return build(level, corner, front);
    }

    /** Places the stand at the given corner; returns the board position. */
    public static BlockPos build(ServerLevel level, BlockPos corner, Direction front) {
        var bp = new Blueprint(level, corner, front);
        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState post = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);

        // Clear the space first.
        bp.fill(0, 1, 0, 2, 4, 1, Blocks.AIR.defaultBlockState());
        // The floor is laid after the volume above has been cleared to air, so nothing left over
        // stays inside the frame.
        bp.fill(0, 0, 0, 2, 0, 1, planks);                         // base
        bp.fill(0, 1, 1, 0, 3, 1, post);                           // posts
        bp.fill(2, 1, 1, 2, 3, 1, post);
        bp.fill(1, 1, 1, 1, 3, 1, planks);                         // backing planks
        bp.fill(0, 4, 0, 2, 4, 1, Blocks.SPRUCE_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.BOTTOM));       // drip ledge

        // FACING is given in blueprint-local terms. This assumes the Blueprint rotates states
        // toward the real front.
        bp.set(1, 1, 0, ModBlocks.QUEST_BOARD.get().defaultBlockState()
                .setValue(QuestBoardBlock.FACING, Direction.NORTH));

        BlockState lantern = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        bp.set(0, 3, 0, lantern);
        bp.set(2, 3, 0, lantern);

        // Settle runs once every block has been placed.
        bp.settle();
        // The board sits one above the base, at local (1,1,0). Callers get this position, not the
        // corner.
        return bp.at(1, 1, 0);
    }
}
