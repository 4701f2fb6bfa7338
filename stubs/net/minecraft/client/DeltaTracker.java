// Stand-in for Minecraft 1.21.1: DeltaTracker, the partial tick handed to HUD layers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Fixed(0f);
    DeltaTracker ONE = new Fixed(1f);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    record Fixed(float value) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }
}
