/*
 * A player shop's register block whose state records its ShopMaterial, oak by default, and whose
 * ShopRegisterBlockEntity holds a till and an owner. On the server, placing it makes the placing
 * player the owner and hands the block entity and the placed stack to PlayerShops. Breaking it by
 * a player drops the till's contents and has PlayerShops unlink it, both before the normal break
 * runs.
 */
package com.alvovik.shop;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A player shop's register. Its {@link ShopMaterial} is part of its state; opening it is handled
 * by {@link ShopEvents}.
 */
public class ShopRegisterBlock extends BaseEntityBlock {

    public static final MapCodec<ShopRegisterBlock> CODEC = simpleCodec(ShopRegisterBlock::new);

    public ShopRegisterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(ShopMaterial.PROPERTY, ShopMaterial.OAK));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ShopMaterial.PROPERTY);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock draws nothing by default, so MODEL is needed for the block model to
        // show.
        return RenderShape.MODEL;
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives a stack of the same material as the placed register, so an oak register
        // picks as an oak register item.
        return state.getValue(ShopMaterial.PROPERTY).stack(this, null);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShopRegisterBlockEntity(pos, state);
    }

    /** The placer owns the register; a stack carrying links re-links its cases. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer becomes owner, and only once the block entity is there; any other
        // placer leaves the register unowned.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof ShopRegisterBlockEntity be) {
            be.setOwner(player);
            // Setting the owner accepts any Player, but the link step needs the server player.
            if (placer instanceof ServerPlayer sp) {
                PlayerShops.onRegisterPlaced(sp, be, stack);
            }
        }
    }

    /** The till's earnings drop and the linked cases lose their register. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ShopRegisterBlockEntity be) {
            // Copies are dropped, leaving the till's own stacks untouched; empty slots are passed
            // too, and Containers.dropItemStack spawns nothing for them.
            for (int i = 0; i < be.till().getSlots(); i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        be.till().getStackInSlot(i).copy());
            }
            // Runs before super.playerWillDestroy, while the block entity still stands at pos.
            PlayerShops.unlinkRegister(level, be);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
