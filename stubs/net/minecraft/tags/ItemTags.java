// Stand-in for Minecraft 1.21.1: ItemTags, vanilla item tag keys (members are bound by the host).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> WOOL = create("wool");
    public static final TagKey<Item> FLOWERS = create("flowers");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> FISHES = create("fishes");
    public static final TagKey<Item> SWORDS = create("swords");

    private ItemTags() {
    }

    private static TagKey<Item> create(String id) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(id));
    }
}
