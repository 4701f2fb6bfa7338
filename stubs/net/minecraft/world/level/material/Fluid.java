// Stand-in for Minecraft 1.21.1: Fluid, a fluid kind (water, lava, none).
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState;

    public Fluid() {
        defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
