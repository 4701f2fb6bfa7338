// Stand-in for Minecraft 1.21.1: UUIDUtil, UUID <-> int[4] and the UUID codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    /** Saved as four ints (an IntArrayTag in NBT). */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 4 ? DataResult.success(uuidFromIntArray(l.stream().mapToInt(Integer::intValue).toArray()))
                    : DataResult.error(() -> "Input is not a list of 4 ints: " + l),
            u -> IntStream.of(uuidToIntArray(u)).boxed().toList());

    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] a) {
        // This stub throws IllegalArgumentException unless the length is four; Minecraft's method
        // has no check, so a short array hits ArrayIndexOutOfBoundsException and extra ints are
        // ignored.
        if (a.length != 4) {
            throw new IllegalArgumentException("UUID needs 4 ints, got " + Arrays.toString(a));
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** The UUID an offline server gives a player name. */
    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
