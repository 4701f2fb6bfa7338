// Stand-in for Minecraft 1.21.1: Biome, a biome's climate (only what the stand-in needs).
package net.minecraft.world.level.biome;

public class Biome {
    /**
     * Arguments are ignored and nothing is stored, unlike the game's Biome.
     */
    public Biome(float temperature, float downfall, boolean hasPrecipitation) {
    }
}
