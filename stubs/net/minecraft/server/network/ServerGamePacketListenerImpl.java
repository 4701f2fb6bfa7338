// Stand-in for Minecraft 1.21.1: ServerGamePacketListenerImpl, a player's connection; only the local client's has the mod channels.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    /** Host: sees every vanilla packet sent to a player (titles ...), e.g. to print them. */
    public static BiConsumer<ServerPlayer, Packet<?>> packetSink = (player, packet) -> {};

    @Nullable
    private static ServerGamePacketListenerImpl localClient;

    public final ServerPlayer player;
    private final boolean local;

    /** Host: the connection of a logged-in player; {@code local} marks the one local client. */
    public ServerGamePacketListenerImpl(ServerPlayer player, boolean local) {
        this.player = player;
        this.local = local;
        if (local) localClient = this;
    }

    /** The connection of the local client, or null when it is not logged in. */
    @Nullable
    public static ServerGamePacketListenerImpl localClient() {
        return localClient;
    }

    /** Host: the local client left; its connection is closed. */
    public void disconnect() {
        if (localClient == this) localClient = null;
    }

    public boolean isLocal() {
        return local && localClient == this;
    }

    /** Only the local client runs the mod, so only it has the mod's payload channels. */
    public boolean hasChannel(CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return isLocal() && PayloadRegistrar.find(type.id()) != null;
    }

    public void send(Packet<?> packet) {
        // Nothing goes over a network: every packet only reaches packetSink.
        packetSink.accept(player, packet);
    }
}
