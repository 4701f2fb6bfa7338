// Stand-in for Minecraft 1.21.1: ItemCost, the item and count a trade asks for.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count) {
    public ItemCost(ItemLike item, int count) {
        this(item.asItem().builtInRegistryHolder(), count);
    }

    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    /**
     * Only the item is compared; vanilla also tests the cost's component predicate against the
     * stack.
     */
    public boolean test(ItemStack stack) {
        return stack.is(item);
    }
}
