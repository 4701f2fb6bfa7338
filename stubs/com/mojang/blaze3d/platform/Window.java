// Stand-in for Minecraft 1.21.1 (Blaze3D): Window, only its size (no real window exists).
package com.mojang.blaze3d.platform;

public final class Window {
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;
    private int guiScale = 3;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public int getWidth() {
        return guiScaledWidth * guiScale;
    }

    public int getHeight() {
        return guiScaledHeight * guiScale;
    }

    public double getGuiScale() {
        return guiScale;
    }

    /** Sets the GUI-scaled size the screens lay out in. */
    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
