// Stand-in for JourneyMap API v2: ClientEventRegistry, the client events plugins subscribe to.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.common.event.impl.Event;

public final class ClientEventRegistry {
    public static final Event<MappingEvent> MAPPING_EVENT = new Event<>();

    private ClientEventRegistry() {
    }
}
