package com.alvovik.block;

import com.alvovik.network.AlvovikNetwork;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The bounty board, three blocks wide and two high. Every part is this block, telling its place
 * in the board by COLUMN (0 to 2, left to right as seen from the front) and ROW (0 bottom, 1 top).
 */
public class BountyBoardBlock extends ServiceBlock {

    public static final MapCodec<BountyBoardBlock> CODEC = simpleCodec(BountyBoardBlock::new);
    public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, 2);
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 1);

    public BountyBoardBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default is the bottom middle part, so the state that placement starts from already
        // marks the anchor.
        registerDefaultState(defaultBlockState().setValue(COLUMN, 1).setValue(ROW, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected int screen() {
        return AlvovikNetwork.SCREEN_BOARD;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, COLUMN, ROW);
    }

    /**
     * Where a part stands, given the bottom middle part at {@code anchor} and the side the board
     * faces: column 1 is the anchor's column, column 0 lies to the viewer's left.
     */
    public static BlockPos partPos(BlockPos anchor, Direction facing, int column, int row) {
        // Example: anchor (0,64,0) facing north turns counter-clockwise to west, so column 0, row
        // 1 is one step east and one up: (1,65,0).
        return anchor.relative(facing.getCounterClockWise(), column - 1).above(row);
    }

    /** The bottom middle part of the board that {@code pos} belongs to. */
    private static BlockPos anchor(BlockPos pos, BlockState state) {
        // Undoes partPos: a step of 2 - COLUMN gives an offset of 1 - COLUMN, and -ROW steps back
        // down. Example: column 0, row 1 at (1,65,0) facing north gives (0,64,0).
        return partPos(pos, state.getValue(FACING), 2 - state.getValue(COLUMN), -state.getValue(ROW));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState state = super.getStateForPlacement(ctx);
        // The placed block is the bottom middle part; every other part needs free room.
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 2; r++) {
                // The position being placed into is taken as the anchor of all six parts.
                BlockPos part = partPos(ctx.getClickedPos(), state.getValue(FACING), c, r);
                // The anchor itself is skipped, since this block goes there whatever stands in it
                // now.
                if (!part.equals(ctx.getClickedPos()) && !ctx.getLevel().getBlockState(part).canBeReplaced()) {
                    // A null state cancels the placement, so a board never goes up half-built.
                    return null;
                }
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 2; r++) {
                // Overwrites each part, the anchor included, which gets the state it already has;
                // placement checked that the other five could be replaced.
                level.setBlock(partPos(pos, state.getValue(FACING), c, r),
                        state.setValue(COLUMN, c).setValue(ROW, r), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking any part takes the whole board down, without a second drop.
        BlockPos anchor = anchor(pos, state);
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 2; r++) {
                BlockPos part = partPos(anchor, state.getValue(FACING), c, r);
                // Only bounty board blocks are cleared. The broken part is left to the normal
                // break, which gives the single drop.
                if (!part.equals(pos) && level.getBlockState(part).is(this)) {
                    level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
