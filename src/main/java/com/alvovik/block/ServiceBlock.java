package com.alvovik.block;

import com.alvovik.network.AlvovikNetwork;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A block that faces its user and opens one of the mod's screens when right-clicked. The plain
 * service block is the ATM; subclasses name their own screen.
 */
public class ServiceBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<ServiceBlock> CODEC = simpleCodec(ServiceBlock::new);

    public ServiceBlock(BlockBehaviour.Properties props) {
        super(props);
        // FACING comes from HorizontalDirectionalBlock; north is the default until placement sets
        // it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /** The AlvovikNetwork screen id this block opens. */
    protected int screen() {
        // Subclasses override this; the plain block opens the ATM screen.
        return AlvovikNetwork.SCREEN_ATM;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // A subclass that adds its own properties replaces this list and must add FACING again, as
        // the bounty board does.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the player who placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The server builds the screen's data and sends it; the client only swings the hand.
        if (player instanceof ServerPlayer sp) {
            // Only the server player opens the screen. The block's position goes with the request.
            AlvovikNetwork.openScreen(sp, screen(), pos, true);
        }
        // Success on the client swings the hand; on the server the use is consumed without a
        // second swing.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
