// Stand-in for Minecraft 1.21.1: DeltaTracker, the partial tick handed to HUD layers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new Fixed(1f);

    record Fixed(float value) implements DeltaTracker {
    }
}
