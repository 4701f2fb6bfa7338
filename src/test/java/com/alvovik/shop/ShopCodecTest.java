/*
 * Round-trips shop links, register links and shopping lists through their NBT codecs and their
 * network stream codecs, and expects equal values back. Two helpers do the round trips. The test
 * also checks that a link saved without a shop name still loads, and that the stream codec refuses
 * a list that is over its entry limit.
 */
package com.alvovik.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.serialization.Codec;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Shop links and shopping lists ride on items: they must survive saving and the network alike. */
class ShopCodecTest {

    private static <T> T saved(Codec<T> codec, T value) {
        // Encodes to an NBT tag and parses it back; getOrThrow turns any codec error into a test
        // failure.
        return codec.parse(NbtOps.INSTANCE, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()).getOrThrow();
    }

    private static <T> T sent(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
        // One buffer is written and then read from its start, so decode sees exactly the bytes
        // encode wrote.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.shared());
        codec.encode(buf, value);
        return codec.decode(buf);
    }

    @Test
    void linksAndListsRoundTripThroughTheirCodecsAndStreamCodecs() {
        // The built-in registries must be bootstrapped before Items and ItemStacks are used
        // outside a running game.
        BuiltInRegistries.bootStrap();
        GlobalPos register = GlobalPos.of(Level.OVERWORLD, new BlockPos(3, 64, -7));
        ShopLink link = new ShopLink(register, "Ann's Goods");
        assertEquals(link, saved(ShopLink.CODEC, link));
        assertEquals(link, sent(ShopLink.STREAM_CODEC, link));
        // A link saved without a shop name still reads back, with an empty one.
        CompoundTag bare = (CompoundTag) ShopLink.CODEC.encodeStart(NbtOps.INSTANCE, link).getOrThrow();
        // "shop" is the key under which the codec stores the shop name.
        bare.remove("shop");
        assertEquals("", ShopLink.CODEC.parse(NbtOps.INSTANCE, bare).getOrThrow().shopName());

        RegisterLinks links = new RegisterLinks(Level.OVERWORLD, List.of(new BlockPos(1, 64, 1), new BlockPos(2, 64, 1)), "Ann's Goods");
        assertEquals(links, saved(RegisterLinks.CODEC, links));
        assertEquals(links, sent(RegisterLinks.STREAM_CODEC, links));

        // Each withUnits call adds an entry (a case position, a number of units and a stack),
        // giving two entries here.
        ShoppingList list = new ShoppingList(register, "Ann's Goods", List.of())
                .withUnits(new BlockPos(1, 64, 1), 3, new ItemStack(Items.BREAD, 4))
                .withUnits(new BlockPos(2, 64, 1), 1, new ItemStack(Items.DIAMOND));
        assertEquals(list, saved(ShoppingList.CODEC, list));
        assertEquals(list, sent(ShoppingList.STREAM_CODEC, list));

        // The network form refuses a list longer than the limit.
        List<ShoppingList.Entry> tooMany = new ArrayList<>();
        // The <= makes MAX_ENTRIES + 1 entries, one past the limit.
        for (int i = 0; i <= ShoppingList.MAX_ENTRIES; i++) {
            tooMany.add(new ShoppingList.Entry(new BlockPos(i, 64, 0), 1, new ItemStack(Items.BREAD)));
        }
        assertThrows(RuntimeException.class, () -> sent(ShoppingList.STREAM_CODEC, new ShoppingList(register, "", tooMany)));
    }
}
