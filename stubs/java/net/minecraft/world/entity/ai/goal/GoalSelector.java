// Stand-in for Minecraft's GoalSelector: each tick stops goals that may not continue, starts usable goals whose
// flags are free (or held by a lower-priority interruptable goal) and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.running) goal.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() { return goals; }

    /**
     * Minecraft's GoalSelector can disable control flags; this one has no such switch.
     */
    public void tick() {
        List<WrappedGoal> sorted = new ArrayList<>(goals);
        sorted.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : sorted) {
            if (w.running && !w.getGoal().canContinueToUse()) {
                w.running = false;
                w.getGoal().stop();
            }
        }
        for (WrappedGoal w : sorted) {
            if (w.running || !free(w, sorted) || !w.getGoal().canUse()) continue;
            for (WrappedGoal other : sorted) {
                if (other.running && !java.util.Collections.disjoint(other.getGoal().getFlags(), w.getGoal().getFlags())) {
                    other.running = false;
                    other.getGoal().stop();
                }
            }
            w.running = true;
            w.getGoal().start();
        }
        // Ticks each running goal every call, never reading requiresUpdateEveryTick; Minecraft
        // ticks goals returning false there only every other tick.
        for (WrappedGoal w : sorted) if (w.running) w.getGoal().tick();
    }

    private static boolean free(WrappedGoal w, List<WrappedGoal> all) {
        for (WrappedGoal other : all) {
            if (other.running && !java.util.Collections.disjoint(other.getGoal().getFlags(), w.getGoal().getFlags())
                    && (other.getPriority() <= w.getPriority() || !other.getGoal().isInterruptable())) return false;
        }
        return true;
    }
}
