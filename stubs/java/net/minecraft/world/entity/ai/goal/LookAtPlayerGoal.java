// Stand-in for Minecraft's LookAtPlayerGoal: now and then look at the nearest entity of a class for a while.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float distance;
    private LivingEntity lookAt;
    private int time;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float distance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.distance = distance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02f) return false;
        lookAt = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(distance), e -> e != mob)
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return lookAt != null;
    }

    /**
     * Distance is not rechecked here; Minecraft also stops once the entity moves beyond the look
     * distance.
     */
    @Override
    public boolean canContinueToUse() { return lookAt.isAlive() && time > 0; }

    @Override
    public void start() { time = 40 + mob.getRandom().nextInt(40); }

    @Override
    public void tick() {
        time--;
        mob.getLookControl().setLookAt(lookAt, 10, 10);
    }
}
