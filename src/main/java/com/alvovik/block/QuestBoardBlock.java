/*
 * Keeps the mod's saved data in step with where quest boards stand, and otherwise acts as a facing
 * service block that opens the quest board screen and carries a QuestBoardBlockEntity. On the
 * server, onPlace records the position and onRemove drops it. Both skip a change where the old or
 * new state is still this block, so a state change that keeps the board in place neither records
 * it again nor forgets it.
 */
package com.alvovik.block;

import com.alvovik.data.AlvovikData;
import com.alvovik.network.AlvovikNetwork;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The quest board. Every board, however it was placed, is remembered in {@link AlvovikData} so
 * the Guild Master and the intro quest can point players to it, and forgotten when it goes.
 */
public class QuestBoardBlock extends ServiceBlock implements EntityBlock {

    public static final MapCodec<QuestBoardBlock> CODEC = simpleCodec(QuestBoardBlock::new);

    public QuestBoardBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected int screen() {
        // ServiceBlock.useWithoutItem passes this id to AlvovikNetwork.openScreen, so
        // right-clicking a board opens the quest board screen instead of the ATM one.
        return AlvovikNetwork.SCREEN_QUEST_BOARD;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The game creates this entity whenever the block is set at a position, so every board
        // carries one.
        return new QuestBoardBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            AlvovikData.get(server.getServer()).rememberBoard(pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The board is forgotten before super.onRemove runs, only when something other than a
        // quest board replaces it.
        if (level instanceof ServerLevel server && !newState.is(this)) {
            AlvovikData.get(server.getServer()).forgetBoard(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
