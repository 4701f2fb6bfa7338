// Stand-in for Minecraft 1.21.1: WallSignBlock, a sign on a wall, holding a SignBlockEntity.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class WallSignBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<WallSignBlock> CODEC = simpleCodec(WallSignBlock::new);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public WallSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The game tries each looked-at horizontal direction, keeps the first whose wall can hold
        // the sign, gives null if none and sets WATERLOGGED from water there; this stub uses a
        // horizontal clicked face, else the player's opposite facing, with no support check and
        // never waterlogged.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getAxis().isHorizontal() ? context.getClickedFace() : context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected MapCodec<? extends WallSignBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> box(0, 4.5, 0, 16, 12.5, 2);
            case WEST -> box(14, 4.5, 0, 16, 12.5, 16);
            case EAST -> box(0, 4.5, 0, 2, 12.5, 16);
            default -> box(0, 4.5, 14, 16, 12.5, 16);
        };
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignBlockEntity(pos, state);
    }
}
