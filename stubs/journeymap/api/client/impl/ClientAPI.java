// Stand-in for JourneyMap: ClientAPI, the API instance; holds the waypoints mods add, by mod id.
package journeymap.api.client.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.waypoint.Waypoint;

public final class ClientAPI implements IClientAPI {
    public static final ClientAPI INSTANCE = new ClientAPI();

    private final Map<String, List<Waypoint>> waypoints = new LinkedHashMap<>();

    private ClientAPI() {
    }

    @Override
    public List<Waypoint> getWaypoints(String modId) {
        return List.copyOf(waypoints.getOrDefault(modId, List.of()));
    }

    @Override
    public void addWaypoint(String modId, Waypoint waypoint) {
        List<Waypoint> list = waypoints.computeIfAbsent(modId, k -> new ArrayList<>());
        list.removeIf(w -> w.getGuid().equals(waypoint.getGuid()));
        list.add(waypoint);
    }

    @Override
    public void removeWaypoint(String modId, Waypoint waypoint) {
        List<Waypoint> list = waypoints.get(modId);
        if (list != null) {
            list.removeIf(w -> w == waypoint || w.getGuid().equals(waypoint.getGuid()));
        }
    }

    @Override
    public void removeAllWaypoints(String modId) {
        waypoints.remove(modId);
    }

    /** Every waypoint of every mod (for the host driver). */
    public Map<String, List<Waypoint>> allWaypoints() {
        return waypoints;
    }

    /** Host: hands the API to a plugin, as JourneyMap does at start. */
    public void initialize(IClientPlugin plugin) {
        plugin.initialize(this);
    }
}
