// Stand-in for Minecraft 1.21.1: RandomLookAroundGoal, idle looking around.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    public RandomLookAroundGoal(Mob mob) {
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
}
