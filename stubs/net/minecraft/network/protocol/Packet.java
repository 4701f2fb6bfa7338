// Stand-in for Minecraft 1.21.1: Packet, a message for a connection's listener.
package net.minecraft.network.protocol;

/**
 * Empty here; Minecraft's Packet declares type() and handle(listener).
 */
public interface Packet<T> {
}
