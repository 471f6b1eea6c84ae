/*
 * Melee-chases the mob's current target, but only while it is a player that
 * GatewayTargeting.isValid accepts within followRange plus 8 and the optional daytime rule allows.
 * Each tick it looks at the player, paths toward them and, when the cooldown has run out and the
 * player is close enough, swings and deals a flat attackDamage as a mob attack.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class GatewayAggressionGoal extends Goal {
    private final Mob mob;
    private final double speed;
    private final float attackDamage;
    private final double followRange;
    private final boolean daytimeLandOnly;
    private int attackCooldown;

    public GatewayAggressionGoal(Mob mob, double speed, float attackDamage, double followRange) {
        this(mob, speed, attackDamage, followRange, false);
    }

    public GatewayAggressionGoal(Mob mob, double speed, float attackDamage, double followRange, boolean daytimeLandOnly) {
        this.mob = mob;
        this.speed = speed;
        // Damage is clamped to at least 1. A configured 0 or negative value still hits for 1.
        this.attackDamage = Math.max(1.0F, attackDamage);
        this.followRange = followRange;
        this.daytimeLandOnly = daytimeLandOnly;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private Player assignedPlayer() {
        return this.mob.getTarget() instanceof Player player
                && GatewayTargeting.isValid(this.mob, player, this.followRange + 8.0)
                && canAttackInCurrentMode(player) ? player : null;
    }

    private boolean canAttackInCurrentMode(Player player) {
        // This reads as !daytimeLandOnly || (bright && !inWater), because && binds tighter than
        // ||. Without the flag every valid player qualifies.
        return !this.daytimeLandOnly || this.mob.level().isBrightOutside() && !player.isInWater();
    }

    @Override public boolean canUse() { return assignedPlayer() != null; }
    @Override public boolean canContinueToUse() { return assignedPlayer() != null; }
    /**
     * Resetting the cooldown to 0 lets the first swing land as soon as the player is in reach.
     */
    @Override public void start() { this.attackCooldown = 0; }
    @Override public void stop() { this.mob.getNavigation().stop(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        Player target = assignedPlayer();
        if (target == null) return;

        this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        this.mob.getNavigation().moveTo(target, this.speed);

        if (this.attackCooldown > 0) this.attackCooldown--;

        // The value is compared with a squared distance: (width*2)^2 plus the player's width. A
        // 0.6-wide mob against a 0.6-wide player gives 1.44 + 0.6 = 2.04, about 1.43 blocks.
        double reach = (double) (this.mob.getBbWidth() * 2.0F * this.mob.getBbWidth() * 2.0F) + target.getBbWidth();
        if (this.attackCooldown <= 0 && this.mob.distanceToSqr(target.getX(), target.getY(), target.getZ()) <= reach) {
            // The 20-tick cooldown is set before dealing damage, so even a failed hit waits a full
            // cooldown.
            this.attackCooldown = 20;
            this.mob.swingForAttack(InteractionHand.MAIN_HAND);
            if (this.mob.level() instanceof ServerLevel serverLevel) {
                target.hurtServer(serverLevel, this.mob.damageSources().mobAttack(this.mob), this.attackDamage);
            }
        }
    }
}
