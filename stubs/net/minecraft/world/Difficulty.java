// Stand-in for Minecraft 1.21.1: Difficulty, the game difficulty levels.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    /**
     * Id and key are dropped here; Minecraft keeps both.
     */
    Difficulty(int id, String key) {
    }
}
