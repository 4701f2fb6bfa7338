package com.alvovik.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A case's link back to its shop's register, together with the shop's name
 * ({@code shop} defaults to empty when absent).
 */
public record ShopLink(GlobalPos register, String shopName) {

    /**
     * An absent "shop" field reads back as an empty name, so saved links without one still decode.
     */
    public static final Codec<ShopLink> CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("register").forGetter(ShopLink::register),
            Codec.STRING.optionalFieldOf("shop", "").forGetter(ShopLink::shopName)
    ).apply(i, ShopLink::new));

    /**
     * Network form carries the register position and the shop name in field order; both ends must
     * keep this order.
     */
    public static final StreamCodec<ByteBuf, ShopLink> STREAM_CODEC = StreamCodec.composite(
            GlobalPos.STREAM_CODEC, ShopLink::register,
            ByteBufCodecs.STRING_UTF8, ShopLink::shopName,
            ShopLink::new);
}
