package com.alvovik.util;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

/** Typed reads from a CompoundTag that fall back to a default instead of failing. */
public final class Tags {

    private Tags() {
    }

    /** The string under key, or def when absent or not a string. */
    public static String str(CompoundTag tag, String key, String def) {
        return tag.contains(key, Tag.TAG_STRING) ? tag.getString(key) : def;
    }

    /** Any stored number under key as an int, or def when absent. */
    public static int integer(CompoundTag tag, String key, int def) {
        // Any numeric tag counts, while a string "5" gives def. A stored double 2.9 reads as 2.
        return tag.get(key) instanceof NumericTag n ? n.getAsInt() : def;
    }

    /** Any stored number under key as a long, or def when absent. */
    public static long lng(CompoundTag tag, String key, long def) {
        // Any numeric tag counts, so an int or a byte is widened to a long.
        return tag.get(key) instanceof NumericTag n ? n.getAsLong() : def;
    }

    /** A stored byte (or other number) read as a flag, or def when absent. */
    public static boolean bool(CompoundTag tag, String key, boolean def) {
        // Only the low byte counts, so a stored int 256 reads as false.
        return tag.get(key) instanceof NumericTag n ? n.getAsByte() != 0 : def;
    }

    /** Any stored number under key as a double, or def when absent. */
    public static double dbl(CompoundTag tag, String key, double def) {
        return tag.get(key) instanceof NumericTag n ? n.getAsDouble() : def;
    }

    /** The compound under key; a new empty tag when absent, so callers can iterate it at once. */
    public static CompoundTag compound(CompoundTag tag, String key) {
        // The new tag is not put under key, so writes to it are not kept in tag.
        return tag.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key whatever its element type; empty when absent. */
    public static ListTag list(CompoundTag tag, String key) {
        return tag.get(key) instanceof ListTag l ? l : new ListTag();
    }

    /** Decodes the value under key through codec; empty when absent or unreadable. */
    public static <T> Optional<T> read(CompoundTag tag, String key, Codec<T> codec) {
        Tag value = tag.get(key);
        // A value the codec cannot parse gives empty, not an error.
        return value == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, value).result();
    }

    /** Encodes value through codec under key; a value the codec refuses is left out. */
    public static <T> void store(CompoundTag tag, String key, Codec<T> codec, T value) {
        // When encoding fails, any value already under key is left as it was.
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> tag.put(key, t));
    }
}
