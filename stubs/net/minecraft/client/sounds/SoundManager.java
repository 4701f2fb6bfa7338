// Stand-in for Minecraft 1.21.1: SoundManager, plays sounds (silently here).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
