// Stand-in for Minecraft 1.21.1: DataComponentType, a kind of item data with its save codec and network codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** Null for a transient component (never saved). */
    @Nullable
    Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) {
            throw new IllegalStateException(this + " is not a persistent component");
        }
        return codec;
    }

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /** Without a network codec the save codec is sent (as NBT), as a fallback. */
        public DataComponentType<T> build() {
            Codec<T> c = codec;
            // With neither codec set, this stub builds a type whose streamCodec() throws only when
            // first used; Minecraft's builder throws at build time when both codecs are missing.
            StreamCodec<? super RegistryFriendlyByteBuf, T> s = streamCodec != null ? streamCodec
                    : c != null ? ByteBufCodecs.fromCodecWithRegistries(c) : null;
            return new Simple<>(c, s);
        }
    }

    final class Simple<T> implements DataComponentType<T> {
        private final Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
            this.streamCodec = streamCodec;
        }

        @Nullable
        @Override
        public Codec<T> codec() {
            return codec;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            if (streamCodec == null) {
                throw new IllegalStateException(this + " is not network synchronized");
            }
            return streamCodec;
        }

        @Override
        public String toString() {
            Object id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            return id == null ? "DataComponentType[unregistered]" : id.toString();
        }
    }
}
