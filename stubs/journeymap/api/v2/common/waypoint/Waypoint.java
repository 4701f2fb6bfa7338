// Stand-in for JourneyMap API v2: Waypoint, a named map marker at a block position in a dimension.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;

public interface Waypoint {
    String getGuid();

    void setName(String name);

    int getY();

    void setBlockPos(BlockPos pos);

    void setColor(int color);

    void setEnabled(boolean enabled);

    void setPersistent(boolean persistent);

    String getCustomData(String key);

    void setCustomData(String key, String value);
}
