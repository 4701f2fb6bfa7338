// Stand-in for NeoForge 21.1: PayloadRegistrar, keeps each payload type with its StreamCodec and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One registered payload: its codec, and the handler of each side that may receive it (null: not that side). */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            @Nullable IPayloadHandler<T> clientHandler, @Nullable IPayloadHandler<T> serverHandler) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, handler, null));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, null, handler));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (REGISTERED.containsKey(id)) throw new IllegalStateException("Payload " + id + " is already registered");
        REGISTERED.put(id, registration);
        return this;
    }

    /** The registration of a payload id, or null when none was registered. */
    @Nullable
    public static Registration<?> find(ResourceLocation id) {
        return REGISTERED.get(id);
    }
}
