// Stand-in for Minecraft 1.21.1: DataFixTypes, kinds of saved data a data fixer would upgrade (no fixing happens here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_RANDOM_SEQUENCES
}
