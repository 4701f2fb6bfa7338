// Stand-in for Minecraft 1.21.1: Util, clocks, id helpers and the background executors.
package net.minecraft;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1000000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    /** "item" + minecraft:stone gives "item.minecraft.stone"; an unregistered id gives "item.unregistered_sadface". */
    public static String makeDescriptionId(String type, @Nullable ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

}
