// Stand-in for NeoForge 21.1: Capabilities, the built-in capabilities the mod queries.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {}

    public static final class ItemHandler {
        private ItemHandler() {}

        /**
         * Only ITEM here; NeoForge also has BLOCK and ENTITY.
         */
        public static final ItemCapability<IItemHandler, Void> ITEM =
                ItemCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"),
                        IItemHandler.class);
    }
}
