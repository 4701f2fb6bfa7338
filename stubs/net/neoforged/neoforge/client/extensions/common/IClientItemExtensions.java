// Stand-in for NeoForge 21.1: IClientItemExtensions, an item's client-side hooks (its custom renderer).
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() { };

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return Minecraft.getInstance().getItemRenderer().getBlockEntityRenderer();
    }

    /** The extensions the item handed to initializeClient, or DEFAULT. */
    static IClientItemExtensions of(Item item) {
        return Cache.BY_ITEM.computeIfAbsent(item, i -> {
            IClientItemExtensions[] found = {DEFAULT};
            i.initializeClient(ext -> found[0] = ext);
            return found[0];
        });
    }

    static IClientItemExtensions of(ItemStack stack) {
        return of(stack.getItem());
    }

    final class Cache {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new HashMap<>();

        private Cache() {
        }
    }
}
