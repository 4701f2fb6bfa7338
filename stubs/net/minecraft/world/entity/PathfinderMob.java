// Stand-in for Minecraft 1.21.1: PathfinderMob, a mob that walks (no pathfinding runs here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
