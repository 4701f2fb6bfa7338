// Stand-in for JourneyMap: the waypoint implementation behind the v2 Waypoint API.
package journeymap.api.client.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import journeymap.api.v2.common.waypoint.Waypoint;
import net.minecraft.core.BlockPos;

public class ClientWaypoint implements Waypoint {
    private final String guid;
    private final String dimension;
    private final Map<String, String> customData = new LinkedHashMap<>();
    private String name;
    private BlockPos pos;
    private int color = 0xFFFFFF;
    private boolean enabled = true;
    private String modId;

    public ClientWaypoint(String guid, BlockPos pos, String name, String dimension) {
        this.guid = guid;
        this.pos = pos;
        this.name = name;
        this.dimension = dimension;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public int getX() {
        return pos.getX();
    }

    @Override
    public int getY() {
        return pos.getY();
    }

    public int getZ() {
        return pos.getZ();
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    @Override
    public void setBlockPos(BlockPos pos) {
        this.pos = pos;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Nothing here reads whether a waypoint outlives the session. */
    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public String getCustomData(String key) {
        return customData.get(key);
    }

    @Override
    public void setCustomData(String key, String value) {
        customData.put(key, value);
    }

    public void setModId(String modId) {
        this.modId = modId;
    }

    @Override
    public String toString() {
        return String.format("%s \"%s\" %d,%d,%d in %s color #%06X%s data=%s", guid, name, getX(), getY(), getZ(),
                dimension, color, enabled ? "" : " disabled", customData);
    }
}
