// Stand-in for NeoForge 21.1: PacketDistributor, sends payloads between the server and the one local client.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Every payload is encoded with its registered StreamCodec into a netty buffer and decoded again
 * before the other side's handler sees it, so codecs are exercised as on a real connection.
 */
public final class PacketDistributor {
    private static Supplier<? extends Player> clientPlayer = () -> null;
    private static Consumer<Runnable> clientTasks = Runnable::run;

    private PacketDistributor() {}

    /** Host: the local client's player and the queue its main thread drains. */
    public static void connectClient(Supplier<? extends Player> player, Consumer<Runnable> tasks) {
        clientPlayer = player;
        clientTasks = tasks;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Only the local client has a client side here; other players' packets go nowhere.
        if (player.connection == null || !player.connection.isLocal()) return;
        RegistryAccess access = player.registryAccess();
        toClient(payload, access);
        for (CustomPacketPayload p : payloads) toClient(p, access);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerGamePacketListenerImpl local = ServerGamePacketListenerImpl.localClient();
        if (local == null) throw new IllegalStateException("No local client connection to send " + payload.type().id());
        toServer(local.player, payload);
        for (CustomPacketPayload p : payloads) toServer(local.player, p);
    }

    private static void toClient(CustomPacketPayload payload, RegistryAccess access) {
        PayloadRegistrar.Registration<?> reg = registration(payload);
        if (reg.clientHandler() == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the client");
        }
        deliver(reg, payload, access, false, new Context(clientPlayer.get(), clientTasks, true));
    }

    private static void toServer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = registration(payload);
        if (reg.serverHandler() == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the server");
        }
        deliver(reg, payload, player.registryAccess(), true,
                new Context(player, task -> player.getServer().execute(task), false));
    }

    private static PayloadRegistrar.Registration<?> registration(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.find(payload.type().id());
        if (reg == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> reg,
            CustomPacketPayload payload, RegistryAccess access, boolean toServer, IPayloadContext context) {
        T decoded = roundTrip(reg, (T) payload, access);
        IPayloadHandler<T> handler = toServer ? reg.serverHandler() : reg.clientHandler();
        // This stub calls the handler at once on the sending thread; NeoForge runs payload
        // handlers on the receiving side's main thread by default, so here only work given to
        // enqueueWork reaches that side's queue.
        handler.handle(decoded, context);
    }

    /** Encodes the payload with its codec and decodes it from the same bytes. */
    public static <T extends CustomPacketPayload> T roundTrip(PayloadRegistrar.Registration<T> reg, T payload,
                                                              RegistryAccess access) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            reg.codec().encode(buf, payload);
            T decoded = reg.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + reg.type().id() + " left " + buf.readableBytes()
                        + " bytes unread");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    private record Context(@Nullable Player player, Consumer<Runnable> queue, boolean isClientbound)
            implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            queue.accept(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (RuntimeException e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }
    }
}
