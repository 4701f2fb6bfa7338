// Stand-in for Minecraft 1.21.1: GoalSelector, the prioritised goals of a mob (kept, not run).
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        availableGoals.removeIf(w -> w.goal() == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> filter.test(w.goal()));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }
}
