// Stand-in for NeoForge 21.1: RegisterEvent, posted on the mod bus once per registry so deferred entries are created and registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    /** Host: post one per registry (blocks before items), with the BuiltInRegistries registry of that key. */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Creates the value and registers it when this event is for {@code key}; returns it, or null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        // Returns the value so DeferredRegister can bind it; NeoForge's method returns nothing.
        if (!key.equals(registryKey)) return null;
        T value = valueSupplier.get();
        Registry.register((Registry<T>) registry, name, value);
        return value;
    }
}
