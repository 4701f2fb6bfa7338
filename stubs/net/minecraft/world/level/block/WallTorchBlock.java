// Stand-in for Minecraft 1.21.1: WallTorchBlock, a torch on a wall.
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

public class WallTorchBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<WallTorchBlock> CODEC = simpleCodec(WallTorchBlock::new);

    public WallTorchBlock(BlockBehaviour.Properties properties) {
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
        // the torch; this stub takes the player's opposite facing without a support check.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected MapCodec<? extends WallTorchBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> box(5.5, 3, 0, 10.5, 13, 5);
            case WEST -> box(11, 3, 5.5, 16, 13, 10.5);
            case EAST -> box(0, 3, 5.5, 5, 13, 10.5);
            default -> box(5.5, 3, 11, 10.5, 13, 16);
        };
    }
}
