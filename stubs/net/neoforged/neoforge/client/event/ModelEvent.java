// Stand-in for NeoForge 21.1: ModelEvent, mod-bus events around model loading (no models exist here).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
    }

    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
    }
}
