// Stand-in for Minecraft 1.21.1: SignBlockEntity, the text of a sign (front and back) and its wax.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public boolean setText(SignText text, boolean front) {
        // Always marks the block updated and returns true, whereas the game returns false and
        // sends nothing when the same text object is set again.
        if (front) frontText = text;
        else backText = text;
        markUpdated();
        return true;
    }

    public boolean setWaxed(boolean waxed) {
        if (isWaxed == waxed) return false;
        isWaxed = waxed;
        markUpdated();
        return true;
    }

    private void markUpdated() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("front_text", write(frontText, registries));
        tag.put("back_text", write(backText, registries));
        tag.putBoolean("is_waxed", isWaxed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("front_text")) frontText = read(tag.getCompound("front_text"), registries);
        if (tag.contains("back_text")) backText = read(tag.getCompound("back_text"), registries);
        isWaxed = tag.getBoolean("is_waxed");
    }

    /**
     * The game's sign also overrides getUpdatePacket to send this tag to clients; here the
     * inherited method gives null.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    private static CompoundTag write(SignText text, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag lines = new ListTag();
        for (Component c : text.getMessages(false)) lines.add(StringTag.valueOf(Component.Serializer.toJson(c, registries)));
        tag.put("messages", lines);
        tag.putString("color", text.getColor().getSerializedName());
        tag.putBoolean("has_glowing_text", text.hasGlowingText());
        return tag;
    }

    private static SignText read(CompoundTag tag, HolderLookup.Provider registries) {
        SignText text = new SignText();
        ListTag lines = tag.getList("messages", 8);
        for (int i = 0; i < Math.min(SignText.LINES, lines.size()); i++) {
            Component c = Component.Serializer.fromJson(lines.getString(i), registries);
            text = text.setMessage(i, c == null ? Component.empty() : c);
        }
        DyeColor color = DyeColor.byName(tag.getString("color"), DyeColor.BLACK);
        return text.setColor(color).setHasGlowingText(tag.getBoolean("has_glowing_text"));
    }
}
