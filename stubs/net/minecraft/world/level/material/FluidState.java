// Stand-in for Minecraft 1.21.1: FluidState, the fluid in a block (sources only).
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    public FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
