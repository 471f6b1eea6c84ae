// Stand-in for Minecraft's HurtByTargetGoal: target whoever last hurt the mob.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    private final PathfinderMob mob;
    private final Class<?>[] toIgnore;
    private LivingEntity handled;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnore) {
        this.mob = mob;
        this.toIgnore = toIgnore;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        // Repeat hits are tracked by attacker identity; Minecraft compares the hurt timestamp, so
        // a new hit from the same attacker retargets.
        if (attacker == null || attacker == handled || !mob.canAttack(attacker)) return false;
        for (Class<?> c : toIgnore) if (c.isInstance(attacker)) return false;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    @Override
    public void start() {
        handled = mob.getLastHurtByMob();
        mob.setTarget(handled);
    }

    @Override
    public void stop() { mob.setTarget(null); }
}
