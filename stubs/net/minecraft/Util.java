// Stand-in for Minecraft 1.21.1: Util, clocks, id helpers and the background executors.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });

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

    public static <T> T make(T object, Consumer<? super T> init) {
        init.accept(object);
        return object;
    }

    public static <T> T make(Supplier<T> factory) {
        return factory.get();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

}
