// Stand-in for Minecraft 1.21.1: Position, a point with double coordinates.
package net.minecraft.core;

/**
 * The game's Position declares x(), y() and z(); this stub declares none.
 */
public interface Position {
}
