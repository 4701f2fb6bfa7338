// Stand-in for Minecraft 1.21.1: WorldBorder, a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public double getMinX() { return Math.max(centerX - size / 2, -29999984); }
    public double getMaxX() { return Math.min(centerX + size / 2, 29999984); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -29999984); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, 29999984); }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = Math.max(1.0, Math.min(size, MAX_SIZE));
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1.0, pos.getZ() + 1.0)
                || isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ());
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }

    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.max(getMinX(), Math.min(getMaxX() - 1, x)), y, Math.max(getMinZ(), Math.min(getMaxZ() - 1, z)));
    }
}
