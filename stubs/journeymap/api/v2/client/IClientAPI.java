// Stand-in for JourneyMap API v2: IClientAPI, the client API plugins use (here: waypoints by mod).
package journeymap.api.v2.client;

import java.util.List;

import journeymap.api.v2.common.waypoint.Waypoint;

public interface IClientAPI {
    List<? extends Waypoint> getWaypoints(String modId);

    void addWaypoint(String modId, Waypoint waypoint);

    void removeWaypoint(String modId, Waypoint waypoint);

    void removeAllWaypoints(String modId);
}
