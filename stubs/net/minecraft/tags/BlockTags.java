// Stand-in for Minecraft 1.21.1: BlockTags, vanilla block tag keys (members are bound by the host).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Declares nine vanilla block tag keys in the default namespace, a subset of the game's.
 */
public final class BlockTags {
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> FLOWERS = create("flowers");

    private BlockTags() {
    }

    private static TagKey<Block> create(String id) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(id));
    }
}
