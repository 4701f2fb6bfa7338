// Stand-in for Minecraft 1.21.1: ClientGamePacketListener, the client's side of the play connection.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
