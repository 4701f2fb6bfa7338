// Stand-in for Minecraft 1.21.1: SoundInstance, one sound to play.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
