// Stand-in for Minecraft 1.21.1: RenderType, a named render state (only a name here).
package net.minecraft.client.renderer;

public class RenderType {
    private final String name;

    public RenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
