// Stand-in for Minecraft 1.21.1 (Blaze3D): Window, only its size (no real window exists).
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * Fixed, unlike Minecraft's window.
     */
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
