// Stand-in for Minecraft 1.21.1: SoundEvent, a sound id (playing it is a no-op in the stand-in).
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;

    /**
     * fixedRange is dropped, unlike the game, which keeps it as the sound's range.
     */
    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
