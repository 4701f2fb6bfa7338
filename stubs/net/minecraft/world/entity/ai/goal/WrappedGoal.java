// Stand-in for Minecraft 1.21.1: WrappedGoal, a goal with its priority in a selector.
package net.minecraft.world.entity.ai.goal;

/**
 * Record equality includes priority; Minecraft's WrappedGoal compares only the goal.
 */
public record WrappedGoal(int priority, Goal goal) {
}
