package com.alvovik.shop;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Frame materials a shop can be built with.
 */
public enum ShopMaterial implements StringRepresentable {
	/**
	 * Each id is written into block states and item data, so renaming or removing one breaks saved
	 * shops.
	 */
	OAK("oak"),
	SPRUCE("spruce"),
	BIRCH("birch"),
	JUNGLE("jungle"),
	ACACIA("acacia"),
	DARK_OAK("dark_oak"),
	MANGROVE("mangrove"),
	CHERRY("cherry"),
	BAMBOO("bamboo"),
	CRIMSON("crimson"),
	WARPED("warped"),
	STONE("stone"),
	COBBLESTONE("cobblestone"),
	STONE_BRICKS("stone_bricks"),
	SMOOTH_STONE("smooth_stone"),
	DEEPSLATE("deepslate"),
	BLACKSTONE("blackstone");

    /**
     * Block state property listing every material; adding a constant adds a state for every block
     * using it.
     */
    public static final EnumProperty<ShopMaterial> PROPERTY =
            EnumProperty.create("material", ShopMaterial.class);

	/**
	 * Optional colour property, set on a stack only when a colour is given.
	 */
	public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

	private final String id;

    ShopMaterial(String id) {
        this.id = id;
    }

    /**
     * A stack of {@code item} stamped with this material and, when given, a colour, stored in
     * the stack's block state properties.
     */
    public ItemStack stack(ItemLike item, @Nullable DyeColor color) {
        ItemStack stack = new ItemStack(item);
        // Only the material (and colour) are stored; any other block state property on the item is
        // dropped.
        BlockItemStateProperties properties = BlockItemStateProperties.EMPTY.with(PROPERTY, this);
		if (color != null) {
			properties = properties.with(COLOR, color);
		}
		stack.set(DataComponents.BLOCK_STATE, properties);
        return stack;
    }

    /** The material a stamped stack carries, or {@code null} when it has none. */
    @Nullable
    public static ShopMaterial of(ItemStack stack) {
		BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
		// Stacks without block state data, or whose properties lack "material", give null.
		return properties == null ? null : properties.get(PROPERTY);
    }

    @Override
    public String getSerializedName() {
        return id;
    }

	/** Translation key for this material's name. */
	public String langKey() {
		return "alvovik.material." + id;
	}
}
