// Stand-in for NeoForge 21.1: GuiLayerManager, the ordered, named HUD layers (vanilla ones draw nothing here).
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

public class GuiLayerManager {
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<NamedLayer> layers = new ArrayList<>();

    public GuiLayerManager() {
        for (ResourceLocation id : VanillaGuiLayers.ORDER) {
            // Vanilla layers draw nothing here, unlike NeoForge, where they draw the HUD.
            layers.add(new NamedLayer(id, (graphics, delta) -> { }));
        }
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No GUI layer " + name);
    }

    private void checkNew(ResourceLocation name) {
        for (NamedLayer l : layers) {
            if (l.name().equals(name)) {
                throw new IllegalArgumentException("GUI layer " + name + " registered twice");
            }
        }
    }

    public void addTop(ResourceLocation name, LayeredDraw.Layer layer) {
        checkNew(name);
        layers.add(new NamedLayer(name, layer));
    }

    public void addAbove(ResourceLocation other, ResourceLocation name, LayeredDraw.Layer layer) {
        checkNew(name);
        layers.add(indexOf(other) + 1, new NamedLayer(name, layer));
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (NamedLayer l : layers) {
            // No per-layer events fire here, unlike NeoForge.
            l.layer().render(graphics, deltaTracker);
        }
    }
}
