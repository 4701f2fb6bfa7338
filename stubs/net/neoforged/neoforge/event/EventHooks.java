// Stand-in for NeoForge 21.1: EventHooks, the hooks the mod calls directly (spawn finalisation).
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

public final class EventHooks {
    private EventHooks() {}

    /** Runs the mob's own spawn setup, as the game does for every spawned mob. */
    @Nullable
    @SuppressWarnings("deprecation")
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Unlike NeoForge, posts no FinalizeSpawnEvent first.
        return mob.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }
}
