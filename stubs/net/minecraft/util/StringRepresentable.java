// Stand-in for Minecraft 1.21.1: StringRepresentable, a value with a serialized name (enums in block states and codecs).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
