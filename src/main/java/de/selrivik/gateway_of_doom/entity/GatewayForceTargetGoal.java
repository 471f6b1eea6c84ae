/*
 * Goal on the TARGET flag that keeps a mob focused on one player chosen by GatewayTargeting. The
 * chosen player is claimed for the mob with claim, and release drops the claim. While active, the
 * goal replaces an invalid target, switches to a new player attacker no sooner than 20 ticks after
 * the last switch, and re-runs selection at staggered intervals. Mobs implementing
 * BossCombatTarget pick targets through reviewCombatTarget, and the goal only mirrors their choice
 * into the claim.
 */
package de.selrivik.gateway_of_doom.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class GatewayForceTargetGoal extends Goal {
    private final Mob mob;
    private final double range;
    private final GatewayTargeting targeting;
    private Player target;
    private long nextReviewTime;
    /**
     * Set far in the past, so the first attacker passes the 20-tick switch check and subtracting
     * it from a game time does not overflow.
     */
    private long lastSwitchTime = -4611686018427387904L;
    /**
     * No real hurt timestamp matches this start value, so the first hurt seen counts as new.
     */
    private int lastHurtTimestamp = Integer.MIN_VALUE;

    public GatewayForceTargetGoal(Mob mob, double range, GatewayTargeting targeting) {
        this.mob = mob;
        this.range = range;
        this.targeting = targeting;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    public void assignInitialTarget() {
        setAssignedTarget(this.targeting.select(this.mob, this.range, null), this.mob.level().getGameTime());
    }

    private void setAssignedTarget(Player player, long now) {
        // lastSwitchTime moves only when the player actually changes. Re-assigning the same player
        // keeps the hysteresis window.
        if (this.target != player) this.lastSwitchTime = now;
        this.target = player;
        this.targeting.claim(this.mob, player);
        this.mob.setTarget(player);
        // The stagger floorMod(id*17, 20) spreads reviews of different mobs over 20 ticks. For
        // example, id 3 gives 51 mod 20 = 11, so the next review comes 91 ticks later.
        this.nextReviewTime = now + 80 + Math.floorMod(this.mob.getId() * 17, 20);
    }

    @Override
    public boolean canUse() {
        // A null or invalid target triggers a fresh selection, and the goal runs only if a player
        // was found.
        if (!GatewayTargeting.isValid(this.mob, this.target, this.range)) assignInitialTarget();
        return this.target != null;
    }

    @Override
    public boolean canContinueToUse() {
        return GatewayTargeting.isValid(this.mob, this.target, this.range);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.mob.setTarget(this.target);
    }

    @Override
    public void stop() {
        // Drops the claim made through setAssignedTarget and clears the mob's target.
        this.targeting.release(this.mob);
        this.target = null;
        this.mob.setTarget(null);
    }

    @Override
    public void tick() {
        // Bosses choose their own target. A player target is claimed, and anything else releases
        // the claim.
        if (this.mob instanceof BossCombatTarget bossTarget) {
            bossTarget.reviewCombatTarget();
            if (this.mob.getTarget() instanceof Player focused) {
                this.target = focused;
                this.targeting.claim(this.mob, focused);
            } else {
                this.target = null;
                this.targeting.release(this.mob);
            }
            return;
        }

        long now = this.mob.level().getGameTime();
        if (!GatewayTargeting.isValid(this.mob, this.target, this.range)) {
            setAssignedTarget(this.targeting.select(this.mob, this.range, null), now);
        }

        // Retaliate against a new player attacker, with a short hysteresis against rapid target switching.
        int hurtTimestamp = this.mob.getLastHurtByMobTimestamp();
        if (hurtTimestamp != this.lastHurtTimestamp) {
            this.lastHurtTimestamp = hurtTimestamp;
            if (this.mob.getLastHurtByMob() instanceof Player attacker
                    && GatewayTargeting.isValid(this.mob, attacker, this.range)
                    && (this.target == null || now - this.lastSwitchTime >= 20)) {
                // Retaliation keeps the attacker for 100 ticks before the next review instead of
                // the usual 80 to 99.
                setAssignedTarget(attacker, now);
                this.nextReviewTime = now + 100;
            }
        }

        if (now >= this.nextReviewTime) {
            // The current target is passed to select. If select returns it again, only the review
            // time moves forward by 40 to 59 ticks.
            Player selected = this.targeting.select(this.mob, this.range, this.target);
            if (selected != this.target) setAssignedTarget(selected, now);
            else this.nextReviewTime = now + 40 + Math.floorMod(this.mob.getId() * 17, 20);
        }

        // Reapplies the assigned target if something else changed the mob's target.
        if (this.mob.getTarget() != this.target) this.mob.setTarget(this.target);
    }
}
