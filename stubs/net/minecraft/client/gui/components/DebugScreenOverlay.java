// Stand-in for Minecraft 1.21.1: DebugScreenOverlay, only its shown flag (F3).
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        return shown;
    }

    public void toggleOverlay() {
        shown = !shown;
    }
}
