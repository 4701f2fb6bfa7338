// Stand-in for Minecraft 1.21.1: BlockState, one state of a block; forwards the game's calls to the block.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public Holder<Block> getBlockHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner);
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlockHolder().is(tag);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /** A face is sturdy when the collision shape covers that whole side (checked per 1/16 cell). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The game compares the block's support shape, which blocks may override, exactly with a
        // full face; this stub only tests the centres of 256 face cells against the collision
        // boxes.
        List<AABB> boxes = getCollisionShape(level, pos).toAabbs();
        int axis = face.getStepX() != 0 ? 0 : face.getStepY() != 0 ? 1 : 2;
        boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
        for (int u = 0; u < 16; u++) {
            for (int v = 0; v < 16; v++) {
                double[] at = new double[3];
                at[axis] = positive ? 1.0 : 0.0;
                at[(axis + 1) % 3] = (u + 0.5) / 16;
                at[(axis + 2) % 3] = (v + 0.5) / 16;
                if (boxes.stream().noneMatch(b -> b.minX <= at[0] && at[0] <= b.maxX && b.minY <= at[1] && at[1] <= b.maxY
                        && b.minZ <= at[2] && at[2] <= b.maxZ)) return false;
            }
        }
        return true;
    }

    public boolean isSolid() {
        // The game derives solidity from the size of the collision shape's bounds, with per-block
        // overrides; this stub uses the collision, air and replaceable flags instead.
        return owner.hasCollision && !isAir() && !canBeReplaced();
    }

    public boolean blocksMotion() {
        // The game also returns false for cobwebs and bamboo saplings; this stub does not.
        return isSolid();
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }

    public void neighborChanged(Level level, BlockPos pos, Block neighbour, BlockPos neighbourPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighbour, neighbourPos, movedByPiston);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
}
