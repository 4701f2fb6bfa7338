// Stand-in for Minecraft 1.21.1: Heightmap, the kinds of column heights a level answers.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final String name;
        private final Predicate<BlockState> isOpaque;

        Types(String name, Predicate<BlockState> isOpaque) {
            this.name = name;
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
