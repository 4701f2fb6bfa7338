// Stand-in for Minecraft 1.21.1: StringRepresentable, a value with a serialized name (enums in block states and codecs).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec by serialized name for an enum of StringRepresentables. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        return Codec.STRING.comapFlatMap(name -> {
            for (E e : all) {
                if (e.getSerializedName().equals(name)) {
                    return DataResult.success(e);
                }
            }
            return DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
