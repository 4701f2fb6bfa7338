// Stand-in for Minecraft 1.21.1: ByteBufCodecs, the basic StreamCodecs (numbers, strings, NBT, collections, registries).
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt);
    /**
     * Throws IllegalStateException on a non-compound tag, where Minecraft throws netty's
     * DecoderException.
     */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> {
        if (t instanceof CompoundTag c) {
            return c;
        }
        throw new IllegalStateException("Not a compound tag: " + t);
    }, c -> c);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, maxLength), b -> FriendlyByteBuf.readUtf(b, maxLength));
    }

    /** Any codec, carried as its NBT form. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return TAG.map(t -> codec.parse(NbtOps.INSTANCE, t).getOrThrow(e -> new IllegalStateException("Failed to decode: " + e)),
                v -> codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow(e -> new IllegalStateException("Failed to encode: " + e)));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        // Only casts the plain NbtOps codec, so registry-dependent codecs get no registry lookup;
        // Minecraft's version parses and encodes through RegistryOps built from the buffer's
        // registry access.
        return fromCodec(codec).cast();
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> element, int maxSize) {
        return StreamCodec.of((b, c) -> {
            if (c.size() > maxSize) {
                throw new IllegalStateException("Collection too big: " + c.size() + " > " + maxSize);
            }
            FriendlyByteBuf.writeVarInt(b, c.size());
            for (V v : c) {
                element.encode(b, v);
            }
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > maxSize) {
                throw new IllegalStateException("Collection too big: " + n + " > " + maxSize);
            }
            C c = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) {
                c.add(element.decode(b));
            }
            return c;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> element) {
        return collection(factory, element, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return StreamCodec.of((b, m) -> {
            FriendlyByteBuf.writeVarInt(b, m.size());
            m.forEach((k, v) -> {
                keys.encode(b, k);
                values.encode(b, v);
            });
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            // Pre-sizes the map with the raw count read from the wire, while Minecraft caps that
            // initial size at 65536 as collection does.
            M m = factory.apply(n);
            for (int i = 0; i < n; i++) {
                K k = keys.decode(b);
                m.put(k, values.decode(b));
            }
            return m;
        });
    }
}
