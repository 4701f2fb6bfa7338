// Stand-in for Minecraft 1.21.1: Mth, the game's math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /**
     * Exact here; vanilla reads a 65536-entry sine table, so results differ slightly.
     */
    public static float sin(float v) {
        return (float) Math.sin(v);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }

}
