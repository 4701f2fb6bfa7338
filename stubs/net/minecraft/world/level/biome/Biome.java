// Stand-in for Minecraft 1.21.1: Biome, a biome's climate (only what the stand-in needs).
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;
    private final float downfall;
    private final boolean hasPrecipitation;

    public Biome(float temperature, float downfall, boolean hasPrecipitation) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos) {
        return temperature < 0.15F;
    }
}
