package com.alvovik.guild;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places blocks in a building's own frame: x runs along the front, y up, z from the front wall
 * inward, and local north is the side the building faces. The frame is turned so local north
 * becomes {@code front}; on a ZERO origin {@link #at} gives the bare turned offset.
 */
final class Blueprint {
    final ServerLevel level;
    private final BlockPos origin;
    private final Rotation rotation;
    /** Each position once, however often it was set, so settle() joins it once. */
    private final Set<BlockPos> placed = new LinkedHashSet<>();

    Blueprint(ServerLevel level, BlockPos origin, Direction front) {
        this.level = level;
        this.origin = origin;
        // Up, down and north all leave the frame unturned.
        this.rotation = switch (front) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** The world position of a local one. */
    BlockPos at(int x, int y, int z) {
        // Example: facing east, local (1,0,2) turns clockwise to (-2,0,1) and is then added to
        // origin, so inward (+z) becomes west.
        return origin.offset(new BlockPos(x, y, z).rotate(rotation));
    }

    /** A local direction in world terms. */
    Direction dir(Direction local) {
        // Example: facing east, local NORTH becomes EAST.
        return rotation.rotate(local);
    }

    /** Sets one block at once, its state turned into world terms. */
    void set(int x, int y, int z, BlockState state) {
        BlockPos pos = at(x, y, z);
        // The state is turned so facing properties match the world. UPDATE_CLIENTS sends no
        // neighbour updates, which is why settle() is needed.
        level.setBlock(pos, state.rotate(rotation), Block.UPDATE_CLIENTS);
        // The set keeps the first placement order, and a position filled twice is joined once.
        placed.add(pos);
    }

    /** Fills the box between two local corners, both included. */
    void fill(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // Corners may be given in either order; each axis runs from the smaller value to the
        // larger.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    set(x, y, z, state);
                }
            }
        }
    }

    /**
     * Joins what was placed to its neighbours (panes, fences, cases), since blocks were set
     * without neighbour updates.
     */
    void settle() {
        for (BlockPos pos : placed) {
            BlockState state = level.getBlockState(pos);
            BlockState joined = Block.updateFromNeighbourShapes(state, level, pos);
            // Only a state that changed is written back.
            if (joined != state) {
                level.setBlock(pos, joined, Block.UPDATE_CLIENTS);
            }
        }
        // Cleared so the next settle() only joins what was placed after this one.
        placed.clear();
    }
}
