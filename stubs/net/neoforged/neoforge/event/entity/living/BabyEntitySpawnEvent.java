// Stand-in for NeoForge 21.1: BabyEntitySpawnEvent, two mobs breed a child; cancelling prevents it.
package net.neoforged.neoforge.event.entity.living;

import javax.annotation.Nullable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    @Nullable
    private final Player causedByPlayer;
    @Nullable
    private AgeableMob child;

    /** {@code causedByPlayer} is the player who fed the parents (their love cause), if any. */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, @Nullable AgeableMob proposedChild,
                                @Nullable Player causedByPlayer) {
        // Drops parentB and has no setChild, unlike NeoForge.
        this.parentA = parentA;
        this.child = proposedChild;
        this.causedByPlayer = causedByPlayer;
    }

    public Mob getParentA() { return parentA; }
    @Nullable public Player getCausedByPlayer() { return causedByPlayer; }
    @Nullable public AgeableMob getChild() { return child; }
}
