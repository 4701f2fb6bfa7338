// Stand-in for Minecraft 1.21.1: BlockEntity, per-position data of a block, saved to NBT.
package net.minecraft.world.level.block.entity;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** Called by the level when the block at this position changes to another state of the same block. */
    public void setBlockState(BlockState state) {
        blockState = state;
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // The game also reads a components entry from the tag into the kept components; this stub
        // reads only the subclass data.
        loadAdditional(tag, registries);
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The game merges the kept components into this tag; this stub writes only what
        // saveAdditional puts there.
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        ResourceLocation id = BlockEntityType.getKey(type);
        // The game throws when the type has no registry key; this stub just writes no id.
        if (id != null) tag.putString("id", id.toString());
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** Marks the chunk for saving in the game; the host saves every block entity anyway. */
    public void setChanged() {
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    /** The components this block entity puts on its dropped or picked item: kept ones, then implicit ones. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder().addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    /** Keeps the placed stack's components that differ from its item's defaults (custom name, data ...). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void applyComponentsFromItemStack(ItemStack stack) {
        DataComponentMap.Builder kept = DataComponentMap.builder();
        for (TypedDataComponent<?> c : stack.getComponents()) {
            // The game first passes the stack's components to an applyImplicitComponents hook and
            // keeps only those no subclass used; this stub has no such hook and keeps every
            // differing one.
            if (!Objects.equals(stack.getPrototype().get(c.type()), c.value())) kept.set((DataComponentType) c.type(), c.value());
        }
        components = kept.build();
    }
}
