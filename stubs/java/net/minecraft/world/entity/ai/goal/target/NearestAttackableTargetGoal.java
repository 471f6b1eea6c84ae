// Stand-in for Minecraft's NearestAttackableTargetGoal: target the nearest attackable entity of a class within follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    private final Class<T> targetType;
    private final int interval;
    private final TargetingConditions.Selector selector;
    private LivingEntity found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * mustSee and mustReach are ignored here; in Minecraft they require line of sight and a
     * reachable path to the target.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach, TargetingConditions.Selector selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.interval = interval;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    private double range() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    private boolean valid(LivingEntity e) {
        return e != mob && e.isAlive() && mob.canAttack(e) && !e.isSpectator() && !(e instanceof Player p && p.isCreative())
                && (selector == null || mob.level() instanceof ServerLevel level && selector.test(e, level));
    }

    @Override
    public boolean canUse() {
        // Minecraft draws from the interval halved by reducedTickDelay; here the full interval is
        // used.
        if (interval > 0 && mob.getRandom().nextInt(interval) != 0) return false;
        found = mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range()), this::valid)
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return found != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        return target != null && valid(target) && mob.distanceToSqr(target) <= range() * range();
    }

    @Override
    public void start() { mob.setTarget(found); }

    @Override
    public void stop() { mob.setTarget(null); }
}
