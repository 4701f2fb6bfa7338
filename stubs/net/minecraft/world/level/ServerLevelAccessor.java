// Stand-in for Minecraft 1.21.1: ServerLevelAccessor, a level accessor that knows its ServerLevel.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
