/*
 * Records which display cases a register links to: one dimension, the case positions and a shop
 * name, saved and synced through the two codecs below.
 */
package com.alvovik.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Display cases linked to a register, carried on an item: the dimension, the positions of
 * the linked cases and the shop name.
 */
public record RegisterLinks(ResourceKey<Level> dimension, List<BlockPos> cases, String shopName) {

    /**
     * The saved shop name uses the key "shop" and defaults to empty when absent.
     */
    public static final Codec<RegisterLinks> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(RegisterLinks::dimension),
            BlockPos.CODEC.listOf().fieldOf("cases").forGetter(RegisterLinks::cases),
            Codec.STRING.optionalFieldOf("shop", "").forGetter(RegisterLinks::shopName)
    ).apply(i, RegisterLinks::new));

    /**
     * Network form: dimension key, then the position list, then the name as UTF-8 text.
     */
    public static final StreamCodec<ByteBuf, RegisterLinks> STREAM_CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION), RegisterLinks::dimension,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), RegisterLinks::cases,
            ByteBufCodecs.STRING_UTF8, RegisterLinks::shopName,
            RegisterLinks::new);

    public RegisterLinks {
        // Keeps an immutable copy, so later changes to the passed list don't leak in; a null
        // element throws.
        cases = List.copyOf(cases);
    }
}
