// Stand-in for Minecraft 1.21.1: LevelHeightAccessor, the build height range (-64 .. 319 in the overworld).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    default int getMinBuildHeight() {
        return -64;
    }

    default int getHeight() {
        return 384;
    }

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }
}
