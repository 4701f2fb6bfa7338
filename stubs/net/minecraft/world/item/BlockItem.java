// Stand-in for Minecraft 1.21.1: BlockItem, an item that places its block the way the game does.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    /** Host hook run after a placement (to post BlockEvent.EntityPlaceEvent); false undoes the placement. */
    public interface PlaceListener {
        boolean placed(BlockPlaceContext context, BlockPos pos, BlockState placed, BlockState replaced);
    }

    public static volatile PlaceListener placeListener;

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Sets the block's placement state into the level, applies the stack's block_state, calls setPlacedBy, uses one item. */
    public InteractionResult place(BlockPlaceContext context) {
        // Unlike the game, this skips the check that the level's feature flags enable the block.
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext ctx = updatePlacementContext(context);
        if (ctx == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        if (state == null) return InteractionResult.FAIL;
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState replaced = level.getBlockState(pos);
        BlockEntity replacedEntity = level.getBlockEntity(pos);
        if (!placeBlock(ctx, state)) return InteractionResult.FAIL;
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            placed = updateBlockStateFromTag(pos, level, stack, placed);
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        if (placeListener != null && !placeListener.placed(ctx, pos, placed, replaced)) {
            level.setBlock(pos, replaced, 3);
            if (replacedEntity != null) level.setBlockEntity(replacedEntity);
            return InteractionResult.FAIL;
        }
        // The game also plays the place sound, emits a block-place game event and triggers the
        // placed-block criterion; none of these happen here.
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Nullable
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        // The game also requires that no entity is in the way; here only survival counts.
        return state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }

    private static BlockState updateBlockStateFromTag(BlockPos pos, Level level, ItemStack stack, BlockState state) {
        BlockItemStateProperties properties = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        if (properties.isEmpty()) return state;
        BlockState updated = properties.apply(state);
        if (updated != state) level.setBlock(pos, updated, 2);
        return updated;
    }

    /** Copies the stack's components into the new block entity (what its applyImplicitComponents reads). */
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        // The game also loads the stack's block entity data, with an operator check; this stub
        // applies only the components.
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null) return false;
        entity.applyComponentsFromItemStack(stack);
        entity.setChanged();
        return true;
    }
}
