// Stand-in for Minecraft 1.21.1: LookAtPlayerGoal, look at a nearby entity of a class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        // The arguments are ignored here; Minecraft keeps them to choose a target.
        setFlags(java.util.EnumSet.of(Flag.LOOK));
    }
}
