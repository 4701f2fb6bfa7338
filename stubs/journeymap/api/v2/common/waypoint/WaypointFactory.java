// Stand-in for JourneyMap API v2: WaypointFactory, makes waypoints.
package journeymap.api.v2.common.waypoint;

import journeymap.api.client.impl.ClientWaypoint;
import net.minecraft.core.BlockPos;

public final class WaypointFactory {
    private WaypointFactory() {
    }

    public static Waypoint createWaypoint(String guid, BlockPos pos, String name, String dimension, boolean persistent) {
        ClientWaypoint wp = new ClientWaypoint(guid, pos, name, dimension);
        wp.setPersistent(persistent);
        return wp;
    }
}
