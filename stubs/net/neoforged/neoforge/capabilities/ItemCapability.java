// Stand-in for NeoForge 21.1: ItemCapability, an object (e.g. an item handler) items can expose, by item.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class ItemCapability<T, C> {
    private final Map<Item, BiFunction<ItemStack, C, T>> providers = new HashMap<>();

    /**
     * Name and type class are dropped here; the real ItemCapability keeps both.
     */
    private ItemCapability(ResourceLocation name, Class<T> typeClass) {
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new ItemCapability<>(name, typeClass);
    }

    /** Host (the registration the game would do): items whose stacks expose this capability. */
    public void register(BiFunction<ItemStack, C, T> provider, ItemLike... items) {
        for (ItemLike item : items) providers.put(item.asItem(), provider);
    }

    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        BiFunction<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.apply(stack, context);
    }
}
