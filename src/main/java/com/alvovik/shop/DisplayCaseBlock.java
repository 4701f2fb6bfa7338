/*
 * Implements the display case block: its state holds a material, a colour and four side flags that
 * are true wherever another display case sits beside it. The flags are set on placement, refreshed
 * whenever a neighbour changes, and remapped under rotation and mirroring. Each block owns a
 * DisplayCaseBlockEntity; placement hands the owner, facing and placed stack to it and to
 * PlayerShops, and breaking drops its stock and unlinks it through PlayerShops.
 */
package com.alvovik.shop;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A player shop display case. On each of its four horizontal sides it records whether a neighbouring
 * {@link DisplayCaseBlock} joins it. The {@link ShopMaterial} and colour are part of its state.
 */
public class DisplayCaseBlock extends BaseEntityBlock {

    public static final MapCodec<DisplayCaseBlock> CODEC = simpleCodec(DisplayCaseBlock::new);

    /** Horizontal side → the property for "that side joins". */
    public static final Map<Direction, BooleanProperty> CONNECTED = Map.of(
            Direction.NORTH, BlockStateProperties.NORTH,
            Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.WEST, BlockStateProperties.WEST);

    /**
     * Every property added in createBlockStateDefinition needs a value here: oak, red and no
     * joined sides until placement or a neighbour update says otherwise.
     */
    public DisplayCaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState def = stateDefinition.any()
                .setValue(ShopMaterial.PROPERTY, ShopMaterial.OAK)
                .setValue(ShopMaterial.COLOR, DyeColor.RED);
        for (BooleanProperty p : CONNECTED.values()) {
            def = def.setValue(p, false);
        }
        registerDefaultState(def);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Material and colour are state properties, so each combination of material, colour and
        // side flags is its own block state.
        builder.add(ShopMaterial.PROPERTY, ShopMaterial.COLOR);
        CONNECTED.values().forEach(builder::add);
    }

    /** Does this neighbour join up with the case? */
    private static boolean joins(BlockState neighbour) {
        // Any DisplayCaseBlock counts, whatever its material, colour or owner, so cases of
        // different shops still join.
        return neighbour.getBlock() instanceof DisplayCaseBlock;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Starts from the default state, so material and colour stay oak and red here; only the
        // four flags are read from the blocks beside the clicked position.
        BlockState s = defaultBlockState();
        for (Map.Entry<Direction, BooleanProperty> e : CONNECTED.entrySet()) {
            s = s.setValue(e.getValue(), joins(ctx.getLevel().getBlockState(ctx.getClickedPos().relative(e.getKey()))));
        }
        return s;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Up and down are not in CONNECTED, so changes above or below return the state unchanged.
        BooleanProperty connect = CONNECTED.get(side);
        return connect == null ? state : state.setValue(connect, joins(neighbour));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState out = state;
        // Each flag is read from the original state and written to the rotated side, so no flag is
        // overwritten before it is read; for a clockwise quarter turn, a joined north side becomes
        // a joined east side.
        for (Map.Entry<Direction, BooleanProperty> e : CONNECTED.entrySet()) {
            out = out.setValue(CONNECTED.get(rotation.rotate(e.getKey())), state.getValue(e.getValue()));
        }
        return out;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState out = state;
        // Same remapping for mirrors: sides along the mirrored axis swap their flags and the
        // others keep theirs.
        for (Map.Entry<Direction, BooleanProperty> e : CONNECTED.entrySet()) {
            out = out.setValue(CONNECTED.get(mirror.mirror(e.getKey())), state.getValue(e.getValue()));
        }
        return out;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock otherwise renders nothing, so MODEL is needed for the block model to
        // show.
        return RenderShape.MODEL;
    }

    /** Solid full cube. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.block();
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives a stack with the same material and colour as the placed case.
        return state.getValue(ShopMaterial.PROPERTY).stack(this, state.getValue(ShopMaterial.COLOR));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DisplayCaseBlockEntity(pos, state);
    }

    /** Set the owner and facing from whoever placed the case. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs on the server only and only for players; other placers get no owner or facing set
        // here.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity be) {
            be.setOwner(player);
            // Facing is the player's horizontal direction at placement, not derived from the
            // clicked face.
            be.setFacing(player.getDirection());
            if (placer instanceof ServerPlayer sp) {
                PlayerShops.onCasePlaced(sp, be, stack);
            }
        }
    }

    /** Drop everything in the case's stock and unlink it when it's broken. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity be) {
            // Each slot's stack is copied and dropped at the block centre, offset 0.5 on every
            // axis from the block's corner, before PlayerShops unlinks the case while its block
            // entity still exists.
            for (int i = 0; i < be.stock().getSlots(); i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        be.stock().getStackInSlot(i).copy());
            }
            PlayerShops.unlinkCase(level, be);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
