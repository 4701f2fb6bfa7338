// Stand-in for Minecraft 1.21.1: WallBannerBlock, a banner on a wall.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBannerBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<WallBannerBlock> CODEC = simpleCodec(WallBannerBlock::new);

    public WallBannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The game tries each looked-at horizontal direction and gives null when no wall can hold
        // the banner; this stub takes the player's opposite facing without a support check.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected MapCodec<? extends WallBannerBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> box(0, 0, 0, 16, 12.5, 2);
            case WEST -> box(14, 0, 0, 16, 12.5, 16);
            case EAST -> box(0, 0, 0, 2, 12.5, 16);
            default -> box(0, 0, 14, 16, 12.5, 16);
        };
    }
}
