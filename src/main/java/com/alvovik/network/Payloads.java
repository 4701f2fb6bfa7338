/*
 * Declares three custom packet records and their wire codecs. ScreenData and SyncProfile go from
 * server to client, and Action goes from client to server. Each record pairs a Type, keyed by a
 * mod resource id, with a StreamCodec that writes its fields in a fixed order. Each composite list
 * must therefore match the record components one for one. Carrying whole CompoundTags lets each
 * screen or action define its own fields without new packet types.
 */
package com.alvovik.network;

import com.alvovik.Alvovik;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client & server packets. Screen contents travel as one CompoundTag built
 * on the server and parsed on the client.
 */
public final class Payloads {

    private Payloads() {}

    /** Everything a screen needs: which screen, which block, and the data. */
    public record ScreenData(int screen, BlockPos pos, boolean open, CompoundTag data)
            implements CustomPacketPayload {
        public static final Type<ScreenData> TYPE = new Type<>(Alvovik.id("screen_data"));
        /**
         * Wire order is the screen id as a VarInt, the block position, the open flag, then the
         * data tag; decoding rebuilds the record through its canonical constructor in the same
         * order.
         */
        public static final StreamCodec<ByteBuf, ScreenData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScreenData::screen,
                BlockPos.STREAM_CODEC, ScreenData::pos,
                ByteBufCodecs.BOOL, ScreenData::open,
                ByteBufCodecs.COMPOUND_TAG, ScreenData::data,
                ScreenData::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The player's profile data pushed to the client. */
    public record SyncProfile(CompoundTag data) implements CustomPacketPayload {
        public static final Type<SyncProfile> TYPE = new Type<>(Alvovik.id("sync_profile"));
        /**
         * The tag is the only field, so the compound tag codec is mapped straight onto the record
         * instead of composed.
         */
        public static final StreamCodec<ByteBuf, SyncProfile> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(SyncProfile::new, SyncProfile::data);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A generic client→server action with arbitrary arguments. */
    public record Action(int action, BlockPos pos, CompoundTag args) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Alvovik.id("action"));
        /**
         * Same layout as ScreenData without the open flag: the action id as a VarInt, the
         * position, then the argument tag.
         */
        public static final StreamCodec<ByteBuf, Action> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::action,
                BlockPos.STREAM_CODEC, Action::pos,
                ByteBufCodecs.COMPOUND_TAG, Action::args,
                Action::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
