// Stand-in for NeoForge 21.1: RegisterGuiLayersEvent, mod-bus event adding HUD layers around the vanilla ones.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

/**
 * Offers only above-placement; NeoForge also has registerBelow and registerBelowAll.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final GuiLayerManager layers;

    public RegisterGuiLayersEvent(GuiLayerManager layers) {
        this.layers = layers;
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.addAbove(other, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.addTop(id, layer);
    }
}
