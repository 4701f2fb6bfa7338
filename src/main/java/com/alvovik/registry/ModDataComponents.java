/*
 * Registers the item data components that carry mod state on stacks: the coin count held in a
 * pouch, a shopping list, a shop link and a set of register links. Each pairs a persistent codec,
 * used when stacks are saved, with a stream codec, used when they are synced over the network, so
 * both must be able to round-trip the same value.
 */
package com.alvovik.registry;

import com.mojang.serialization.Codec;
import com.alvovik.shop.RegisterLinks;
import com.alvovik.shop.ShopLink;
import com.alvovik.shop.ShoppingList;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    private ModDataComponents() {}

    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "alvovik");

    /**
     * Stored as a plain int on disk and as a variable-length int on the wire, so small counts take
     * fewer bytes.
     */
    public static final Supplier<DataComponentType<Integer>> POUCH_COINS =
            COMPONENTS.register("pouch_coins", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .build());

    public static final Supplier<DataComponentType<ShoppingList>> SHOPPING_LIST =
            COMPONENTS.register("shopping_list", () -> DataComponentType.<ShoppingList>builder()
                    .persistent(ShoppingList.CODEC)
                    .networkSynchronized(ShoppingList.STREAM_CODEC)
                    .build());

    public static final Supplier<DataComponentType<ShopLink>> SHOP_LINK =
            COMPONENTS.register("shop_link", () -> DataComponentType.<ShopLink>builder()
                    .persistent(ShopLink.CODEC)
                    .networkSynchronized(ShopLink.STREAM_CODEC)
                    .build());

    public static final Supplier<DataComponentType<RegisterLinks>> REGISTER_LINKS =
            COMPONENTS.register("register_links", () -> DataComponentType.<RegisterLinks>builder()
                    .persistent(RegisterLinks.CODEC)
                    .networkSynchronized(RegisterLinks.STREAM_CODEC)
                    .build());
}
