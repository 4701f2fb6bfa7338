// Stand-in for NeoForge 21.1: DeferredHolder, a reference to a registry entry that exists once the registry event ran.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
                                                               ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @Override
    public T get() {
        // This stub throws until DeferredRegister binds a value; NeoForge's DeferredHolder looks
        // its key up in the registry instead, so entries registered elsewhere also resolve there.
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
