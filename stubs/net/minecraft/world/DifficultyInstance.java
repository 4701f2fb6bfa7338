// Stand-in for Minecraft 1.21.1: DifficultyInstance, the local difficulty at a position.
package net.minecraft.world;

public class DifficultyInstance {
    /**
     * All arguments are ignored here; Minecraft computes a local difficulty from them.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonPhaseFactor) {
    }
}
