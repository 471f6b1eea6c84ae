/*
 * Switches the boss into a gravity-free flight mode when walking cannot reach its target. This
 * happens when the target is well above, when the boss is stuck against a wall, or when it has
 * stopped making progress. While flying, tick moves the boss directly each tick: it climbs over
 * obstacles, sidesteps blocked paths, and clamps vertical motion toward the target. It ends flight
 * after three grounded ticks or 240 flight ticks. stop restores the boss's earlier no-gravity
 * flag, so activation and stop must stay paired through active.
 */
package de.selrivik.gateway_of_doom.sensenmanntest;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class ReaperHover {
    private final SensenmannEntity boss;
    private boolean active;
    /**
     * Saved at activation and written back by stop, so an already gravity-free boss stays that way
     * afterwards.
     */
    private boolean previousGravity;
    /**
     * checkpoint and stalled together detect lack of progress. Each tick spent within 0.2 blocks
     * (0.04 squared) of the checkpoint adds one stalled tick.
     */
    private Vec3 checkpoint;
    private LivingEntity tracked;
    private int stalled;
    private int flightTicks;
    private int groundedTicks;

    ReaperHover(SensenmannEntity boss) {
        this.boss = boss;
    }

    boolean active() {
        return this.active;
    }

    void stop() {
        // Gravity and motion are only reset if flight was on, so stop is harmless when hovering
        // never started.
        if (this.active) {
            this.boss.setNoGravity(this.previousGravity);
            this.boss.setDeltaMovement(Vec3.ZERO);
            this.boss.fallDistance = 0.0D;
        }
        this.active = false;
        this.checkpoint = null;
        this.tracked = null;
        this.stalled = this.groundedTicks = this.flightTicks = 0;
    }

    void tick(LivingEntity target, boolean lockedAttack) {
        // Any state where flying makes no sense ends flight at once, including a target that has
        // died, been removed or changed level.
        if (!this.boss.isAlive() || this.boss.isNoAi() || this.boss.isPassenger()
                || this.boss.isVehicle() || target == null || !target.isAlive()
                || target.isRemoved() || target.level() != this.boss.level()) {
            this.stop();
            return;
        }
        // During a locked attack the boss is not moved. The checkpoint is refreshed so the
        // attack's standing still is not counted as a stall.
        if (lockedAttack) {
            this.checkpoint = this.boss.position();
            this.stalled = 0;
            return;
        }

        Vec3 difference = target.position().subtract(this.boss.position());
        double horizontal = difference.horizontalDistance();
        Vec3 horizontalDirection = horizontal < 0.01D
                ? Vec3.ZERO : new Vec3(difference.x / horizontal, 0.0D, difference.z / horizontal);
        // Melee position means within 3 blocks (9 squared), with the target's top at or above the
        // boss's feet, and in line of sight.
        boolean meleePosition = difference.lengthSqr() < 9.0D
                && target.getBoundingBox().maxY >= this.boss.getY() && this.boss.hasLineOfSight(target);

        // A new target restarts stall tracking from the current position.
        if (this.tracked != target) {
            this.tracked = target;
            this.checkpoint = this.boss.position();
            this.stalled = 0;
        }
        if (!this.active && !meleePosition) {
            if (this.boss.position().distanceToSqr(this.checkpoint) < 0.04D) this.stalled++;
            else {
                this.stalled = 0;
                this.checkpoint = this.boss.position();
            }
            // Flight starts when the target is more than 1.25 above, when blocked by a wall for 4
            // stalled ticks, or after 20 stalled ticks regardless.
            if (difference.y > 1.25D || (this.boss.horizontalCollision && this.stalled >= 4)
                    || this.stalled >= 20) {
                this.previousGravity = this.boss.isNoGravity();
                this.active = true;
                this.groundedTicks = this.flightTicks = 0;
                this.boss.getNavigation().stop();
                this.boss.setNoGravity(true);
                this.boss.setDeltaMovement(Vec3.ZERO);
            }
        } else if (!this.active) {
            this.stalled = 0;
            this.checkpoint = this.boss.position();
        }
        if (!this.active) return;

        this.boss.getNavigation().stop();
        this.boss.setDeltaMovement(Vec3.ZERO);
        this.boss.fallDistance = 0.0D;
        this.flightTicks++;
        // The base speed is 0.18 per tick. A soul-bound boss gets 0.18 × 1.8 = 0.324.
        double speed = 0.18D * (this.boss.soulBound() ? 1.8D : 1.0D);
        double verticalSpeed = 0.18D;
        Vec3 forward = horizontalDirection.scale(Math.min(1.4D, horizontal));
        // Height needed to clear an obstacle ahead; -1 if no free space within reach.
        double rise = 0.0D;
        // When the path ahead (up to 1.4 blocks) is blocked, heights are tried in 0.5 steps up to
        // 8. The first free height at the forward spot becomes rise.
        if (!this.clear(forward.x, 0.0D, forward.z)) {
            rise = -1.0D;
            for (double height = 0.5D; height <= 8.0D; height += 0.5D) {
                if (this.space(forward.x, height, forward.z)) {
                    rise = height;
                    break;
                }
            }
        }
        // Vertical motion follows the height difference, clamped to ±0.18. A climb forces full
        // upward speed.
        double vertical = Math.max(-verticalSpeed, Math.min(verticalSpeed, difference.y));
        if (rise > 0.0D) {
            vertical = verticalSpeed;
        }
        // A descent is cancelled while moving horizontally if the sloped path ahead is blocked.
        if (vertical < 0.0D && horizontal > 0.1D
                && !this.clear(forward.x, vertical, forward.z)) {
            vertical = 0.0D;
        }
        Vec3 verticalMovement = new Vec3(0.0D, vertical, 0.0D);
        // Descending only checks the world border, loaded chunks and liquids, so the boss can
        // settle onto blocks. Rising also needs a collision-free path.
        boolean verticalAllowed = vertical < 0.0D
                ? this.safeVolume(this.boss.getBoundingBox().expandTowards(0.0D, vertical, 0.0D))
                : this.clear(0.0D, vertical, 0.0D);
        if (verticalAllowed) this.boss.move(MoverType.SELF, verticalMovement);
        // In melee position the boss stops 2.4 blocks short. At 2.0 blocks away the stride is 0;
        // at 3.0 it is min(speed, 0.6).
        double stride = Math.min(speed, Math.max(0.0D, horizontal - (meleePosition ? 2.4D : 0.0D)));
        Vec3 horizontalMovement = horizontalDirection.scale(stride);
        // It moves straight only when the path is clear and no climb is pending. While rise is
        // positive, horizontal motion waits until the boss has lifted clear.
        if (this.clear(horizontalMovement.x, 0.0D, horizontalMovement.z)
                && (rise == 0.0D || horizontal < 0.1D)) {
            this.boss.move(MoverType.SELF, horizontalMovement);
        } else if (vertical <= 0.0D || !this.clear(0.0D, verticalSpeed, 0.0D) || rise < 0.0D) {
            for (double degrees : new double[]{45.0D,-45.0D,90.0D,-90.0D,135.0D,-135.0D}) {
                double angle = Math.toRadians(degrees);
                // This rotates the unit direction by the angle in the horizontal plane, then
                // scales it by speed.
                double x = (horizontalDirection.x * Math.cos(angle)
                        - horizontalDirection.z * Math.sin(angle)) * speed;
                double z = (horizontalDirection.x * Math.sin(angle)
                        + horizontalDirection.z * Math.cos(angle)) * speed;
                if (this.clear(x, 0.0D, z) && this.clear(x * 4.0D, 0.0D, z * 4.0D)) {
                    this.boss.move(MoverType.SELF, new Vec3(x, 0.0D, z));
                    break;
                }
            }
        }
        this.boss.setDeltaMovement(Vec3.ZERO);
        this.boss.fallDistance = 0.0D;
        // Support means something solid lies within 0.1 below the boss.
        boolean support = !this.clear(0.0D, -0.1D, 0.0D);
        this.groundedTicks = support && rise == 0.0D && difference.y <= 1.25D
                ? this.groundedTicks + 1 : 0;
        // Flight ends after 3 consecutive supported ticks with no climb and the target not far
        // above, or at 240 flight ticks.
        if (this.groundedTicks >= 3 || this.flightTicks >= 240) this.stop();
    }

    private boolean clear(double x, double y, double z) {
        // clear sweeps the box along the whole path, while space tests only the box at the
        // destination. The 0.001 shrink keeps faces that merely touch from counting as collisions.
        return this.free(this.boss.getBoundingBox().expandTowards(x, y, z).deflate(0.001D));
    }

    private boolean space(double x, double y, double z) {
        return this.free(this.boss.getBoundingBox().move(x, y, z).deflate(0.001D));
    }

    private boolean free(AABB box) {
        return this.safeVolume(box) && this.boss.level().noCollision(this.boss, box);
    }

    /**
     * The volume is rejected if it leaves the world border, touches any block position in an
     * unloaded chunk, or contains liquid.
     */
    private boolean safeVolume(AABB box) {
        Level level = this.boss.level();
        if (!level.getWorldBorder().isWithinBounds(box)) return false;
        for (BlockPos position : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!level.hasChunkAt(position)) return false;
        }
        return !level.containsAnyLiquid(box);
    }
}
