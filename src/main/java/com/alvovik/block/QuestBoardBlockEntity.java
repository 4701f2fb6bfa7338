package com.alvovik.block;

import com.alvovik.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks a quest board so villages can find it and the renderer can draw its delivery mark; it
 * holds no data.
 */
public class QuestBoardBlockEntity extends BlockEntity {

    public QuestBoardBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the registry, so it must be registered before any board is created.
        super(ModBlockEntities.QUEST_BOARD.get(), pos, state);
    }
}
