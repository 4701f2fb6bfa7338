// Stand-in for Minecraft 1.21.1: NarrationElementOutput, where widgets put narration text (unused here).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
}
