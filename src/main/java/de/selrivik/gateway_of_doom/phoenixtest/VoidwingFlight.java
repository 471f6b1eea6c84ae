/*
 * Runs a flight state machine for the boss it wraps. The boss stays GROUND until takeOff succeeds,
 * then moves through RISING and ORBIT, and LANDING or DIVE brings it back to GROUND. tick must run
 * every server tick: it counts down the exposure and ground-delay timers, and while airborne it
 * picks a destination and speed for the current mode and steers toward it with smoothed velocity.
 * floorAt checks standable spots, both for choosing a landing point and for keeping it current.
 * Nonzero exposure or ground delay blocks take-off.
 */
package de.selrivik.gateway_of_doom.phoenixtest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class VoidwingFlight {
    private enum Mode { GROUND, RISING, ORBIT, LANDING, DIVE }

    private final VoidwingEntity boss;
    private Mode mode = Mode.GROUND;
    private Vec3 home = Vec3.ZERO, landing = Vec3.ZERO, velocity = Vec3.ZERO;
    /**
     * elapsed and limit bound the whole flight in ticks. modeTicks counts ticks in the current
     * mode, blocked counts consecutive stalled ticks, and exposed and groundDelay are countdowns.
     */
    private int elapsed, limit, groundDelay, exposed, blocked, modeTicks;
    private double angle;
    private boolean interrupted;

    /**
     * The first ground delay is 120 to 200 ticks, since nextInt(81) yields 0 to 80.
     */
    VoidwingFlight(VoidwingEntity boss) { this.boss = boss; this.groundDelay = 120 + boss.getRandom().nextInt(81); }
    boolean airborne() { return mode != Mode.GROUND; }
    boolean orbiting() { return mode == Mode.ORBIT; }
    int remaining() { return limit - elapsed; }
    int exposed() { return exposed; }
    int groundDelay() { return groundDelay; }
    /**
     * Forces ground mode with both timers clamped to 0..72000 and pushes the state to the boss at
     * once.
     */
    void restoreGround(int delay, int exposure) {
        this.mode = Mode.GROUND;
        this.groundDelay = Math.max(0, Math.min(72_000, delay));
        this.exposed = Math.max(0, Math.min(72_000, exposure));
        boss.setFlying(false);
        boss.setExposure(exposed);
    }
    int elapsed() { return elapsed; }

    void phaseChanged() {
        // Without exposure, the ground delay is re-rolled: 20 to 60 ticks in phase 3, otherwise 60
        // to 180. Entering phase 3 mid-orbit can only lengthen the flight, to at least 300 to 480
        // ticks past now.
        if (exposed == 0) groundDelay = boss.phase() == 3 ? 20 + boss.getRandom().nextInt(41) : 60 + boss.getRandom().nextInt(121);
        if (orbiting() && boss.phase() == 3) limit = Math.max(limit, elapsed + 300 + boss.getRandom().nextInt(181));
    }

    void expose(int ticks) {
        // Taking the maximum means expose never shortens an existing exposure, and it raises the
        // ground delay to match.
        exposed = Math.max(exposed, ticks);
        groundDelay = Math.max(groundDelay, ticks);
        boss.setExposure(exposed);
    }

    boolean takeOff(LivingEntity target) {
        // Take-off needs the boss grounded, both timers at zero, action 0 and a target.
        if (airborne() || groundDelay > 0 || exposed > 0 || boss.action() != 0 || target == null) return false;
        Vec3 floor = floorAt(boss.position());
        if (floor == null) return false;
        // The 7 blocks above the bounding box must be clear; otherwise take-off is retried after
        // 80 ticks.
        if (!boss.level().noCollision(boss, boss.getBoundingBox().expandTowards(0.0D, 7.0D, 0.0D))) {
            groundDelay = 80;
            return false;
        }
        home = floor;
        landing = floor;
        velocity = Vec3.ZERO;
        elapsed = 0;
        modeTicks = 0;
        blocked = 0;
        interrupted = false;
        // Flight length depends on phase: phase 1 gives 220 to 320 ticks, phase 2 160 to 320, and
        // any other phase 360 to 560.
        limit = boss.phase() == 1 ? 220 + boss.getRandom().nextInt(101)
                : boss.phase() == 2 ? 160 + boss.getRandom().nextInt(161)
                : 360 + boss.getRandom().nextInt(201);
        Vec3 delta = boss.position().subtract(target.position());
        // The start angle points from the target toward the boss, so the orbit begins on the
        // boss's side.
        angle = Math.atan2(delta.z, delta.x);
        mode = Mode.RISING;
        boss.setFlying(true);
        boss.setNoGravity(true);
        boss.getNavigation().stop();
        return true;
    }

    /**
     * Returns feet on an upward face below the point. Returns null if the chunk is unloaded, the
     * ray hits no top face, or the boss would not fit there.
     */
    private Vec3 floorAt(Vec3 point) {
        Level level = boss.level();
        BlockPos column = BlockPos.containing(point);
        if (!level.hasChunkAt(column)) return null;
        // The ray runs from 8 blocks above the point to 40 below, never below the level's minimum
        // height.
        Vec3 start = point.add(0.0D, 8.0D, 0.0D), end = new Vec3(point.x, Math.max(level.getMinY(), point.y - 40.0D), point.z);
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, boss));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        // Lifting the feet 0.03 keeps the moved box from touching the floor block.
        Vec3 feet = new Vec3(point.x, hit.getLocation().y + 0.03D, point.z);
        AABB box = boss.getBoundingBox().move(feet.subtract(boss.position()));
        // The box moved to those feet must be inside the world border, free of collisions and free
        // of liquid.
        if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(boss, box) || level.containsAnyLiquid(box)) return null;

        // All four corners, at 0.47 of the width from the centre, need a sturdy top face just
        // under the feet, so the boss never stands over an edge or hole.
        double r = boss.getBbWidth() * 0.47D;
        for (double x : new double[] {-r, r}) for (double z : new double[] {-r, r}) {
            BlockPos below = BlockPos.containing(feet.x + x, feet.y - 0.08D, feet.z + z);
            if (!level.hasChunkAt(below) || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return null;
        }
        return feet;
    }

    /**
     * First tries eight points 3 blocks from the target, 45 degrees apart starting at the orbit
     * angle. It takes the first standable point that the boss's box can sweep toward without
     * collision. Failing that, it tries the floor under the boss, then the floor at home, which
     * may be null.
     */
    private Vec3 chooseLanding(LivingEntity target) {
        if (target != null && target.isAlive()) for (int i = 0; i < 8; i++) {
            double a = angle + i * Math.PI / 4.0D;
            Vec3 floor = floorAt(target.position().add(Math.cos(a) * 3.0D, 0.0D, Math.sin(a) * 3.0D));
            if (floor != null && boss.level()
                    .noCollision(boss, boss.getBoundingBox().expandTowards(floor.subtract(boss.position())))) return floor;
        }
        Vec3 here = floorAt(boss.position());
        if (here != null) return here;
        Vec3 safeHome = floorAt(home);
        return safeHome;
    }

    boolean dive(LivingEntity target) {
        // Diving starts only from orbit; if no landing point is found, the orbit simply continues.
        if (!orbiting()) return false;
        Vec3 point = chooseLanding(target);
        if (point == null) return false;
        landing = point;
        mode = Mode.DIVE;
        modeTicks = 0;
        velocity = Vec3.ZERO;
        return true;
    }

    void land(LivingEntity target, boolean interrupted) {
        // On the ground this only applies 120 ticks of exposure. In the air the interrupted flag
        // is OR-ed, so it stays set until the flight ends, and the old landing point is kept when
        // no new one is found.
        if (!airborne()) { expose(120); return; }
        this.interrupted |= interrupted;
        Vec3 point = chooseLanding(target);
        if (point != null) landing = point;
        mode = Mode.LANDING;
        modeTicks = 0;
        velocity = Vec3.ZERO;
        boss.cancelForLanding();
    }

    void tick(ServerLevel level, LivingEntity target) {
        if (exposed > 0) exposed--;
        if (groundDelay > 0) groundDelay--;
        boss.setExposure(exposed);
        if (!airborne()) return;

        boss.getNavigation().stop();
        // Vanilla motion and fall distance are cleared every tick; the only movement is the
        // boss.move call below.
        boss.setDeltaMovement(Vec3.ZERO);
        boss.fallDistance = 0.0;
        elapsed++;
        modeTicks++;
        // A dead, riding or ridden boss drops straight to ground with no exposure or finish
        // callback.
        if (!boss.isAlive() || boss.isPassenger() || boss.isVehicle()) {
            mode = Mode.GROUND;
            boss.setFlying(false);
            boss.setNoGravity(false);
            velocity = Vec3.ZERO;
            return;
        }
        // A rise or orbit becomes a landing when the target is missing or dead or the time limit
        // is reached; land switches the mode before the branches below read it.
        if (mode != Mode.LANDING && mode != Mode.DIVE && (target == null || !target.isAlive() || elapsed >= limit)) land(target, false);

        Vec3 destination = boss.position();
        double speed = 0.22D;
        if (mode == Mode.RISING) {
            destination = home.add(0.0D, 7.0D, 0.0D);
            speed = 0.24D;
            // Orbit starts within half a block of the 7-block hover height; a rise still
            // unfinished after 70 ticks aborts into a landing.
            if (boss.getY() >= home.y + 6.5D) { mode = Mode.ORBIT; modeTicks = 0; }
            else if (modeTicks > 70) land(target, false);
        } else if (mode == Mode.ORBIT) {
            // With no target, the boss skips movement and turning for this tick.
            if (target == null) return;
            // The angle grows 0.015 radians per tick in phase 3 and 0.009 otherwise; at 0.009 a
            // full circle takes about 698 ticks.
            angle += boss.phase() == 3 ? 0.015D : 0.009D;
            double radius = boss.phase() == 3 ? 7.0D : 8.0D;
            Vec3 candidate = target.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            Vec3 floor = floorAt(candidate);
            // The hover height follows the ground at the orbit point only if that ground is within
            // 5 blocks of home's height; otherwise the boss heads back above home.
            destination = floor != null && Math.abs(floor.y - home.y) <= 5.0D ? new Vec3(candidate.x, floor.y + 7.0D, candidate.z) : home.add(0, 7, 0);
            // Action 5 halts the orbit outside phase 3. In phase 3 it moves at 0.075 before the
            // lance start and 0.030 after, and action 4 moves at 0.070.
            if (boss.action() == 5) speed = boss.phase() == 3 ? (boss.actionTick(0.0F) < boss.lanceStart() ? 0.075D : 0.030D) : 0.0D;
            else if (boss.action() == 4) speed = 0.070D;
        } else if (mode == Mode.LANDING || mode == Mode.DIVE) {
            destination = landing;
            // A dive first hovers for 28 ticks, drawing the landing ring every third tick, then
            // drops at 0.65 per tick; a normal landing moves at 0.32.
            if (mode == Mode.DIVE && modeTicks < 28) {
                destination = boss.position();
                speed = 0.0D;
                if (modeTicks % 3 == 0) markLanding(level);
            } else speed = mode == Mode.DIVE ? 0.65D : 0.32D;
            // Coming within 0.18 blocks ends the flight. A dive grants 30 ticks of exposure and a
            // landing 20, or 80 if interrupted, before the boss's finish callback runs.
            if (boss.position().distanceTo(landing) < 0.18D) {
                boolean dive = mode == Mode.DIVE;
                mode = Mode.GROUND;
                boss.setFlying(false);
                boss.setNoGravity(false);
                boss.setDeltaMovement(Vec3.ZERO);
                velocity = Vec3.ZERO;
                if (dive) { expose(30); boss.finishDive(target); }
                else { expose(interrupted ? 80 : 20); boss.finishLanding(interrupted); }
                // This replaces the delay that expose set. Example: an uninterrupted phase 3
                // landing gives 20 plus 40..100, so 60 to 120 ticks.
                groundDelay = exposed + (boss.phase() == 1 ? 240 + boss.getRandom().nextInt(161)
                        : boss.phase() == 3 ? 40 + boss.getRandom().nextInt(61) : 140 + boss.getRandom().nextInt(161));
                return;
            }
        }

        Vec3 delta = destination.subtract(boss.position());
        // Capping the step at the remaining distance lets the final step stop exactly on the
        // destination.
        Vec3 desired = delta.length() < speed ? delta : delta.normalize().scale(speed);
        // Moving 22% toward the desired step each tick smooths turns; within 0.35 blocks the lerp
        // is dropped so the boss settles without drifting.
        velocity = velocity.lerp(desired, 0.22D);
        if (delta.length() < 0.35D) velocity = desired;
        Vec3 before = boss.position();
        boss.move(net.minecraft.world.entity.MoverType.SELF, velocity);
        boss.setDeltaMovement(Vec3.ZERO);
        // A stalled tick is one where the boss wanted to move over 0.3 blocks but moved less than
        // about 0.007 (the square root of 0.00005).
        if (speed > 0.0D && delta.length() > 0.3D && boss.position().distanceToSqr(before) < 0.00005D) blocked++; else blocked = 0;
        // After more than 20 stalled ticks, a rise or orbit gives up into landing, while a landing
        // or dive retargets to the floor under the boss when one exists.
        if (blocked > 20) {
            if (mode == Mode.RISING || mode == Mode.ORBIT) land(target, false);
            else { Vec3 alternate = floorAt(boss.position()); if (alternate != null) landing = alternate; }
            blocked = 0;
            velocity = Vec3.ZERO;
        }
        // Every 30 ticks the landing spot is snapped to the floor again, keeping the old spot if
        // the check fails.
        if ((mode == Mode.LANDING || mode == Mode.DIVE) && modeTicks % 30 == 0) {
            Vec3 updated = floorAt(landing);
            if (updated != null) landing = updated;
        }

        // Only while no action runs does the boss turn toward the target, at most 4 degrees per
        // tick, with body and head following.
        if (boss.action() == 0 && target != null) {
            Vec3 toward = target.position().subtract(boss.position());
            // atan2(-x, z) matches Minecraft's yaw, where 0 faces positive Z.
            float yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
            boss.setYRot(Mth.approachDegrees(boss.getYRot(), yaw, 4.0F));
            boss.setYBodyRot(boss.getYRot());
            boss.setYHeadRot(boss.getYRot());
        }
    }

    private void markLanding(ServerLevel level) {
        // Forty dust particles spaced 9 degrees apart trace a 6-block ring just above the landing
        // point.
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20.0D;
            level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xE198FF, 1.7F), landing.x + Math.cos(a) * 6.0D,
                    landing.y + 0.12D, landing.z + Math.sin(a) * 6.0D, 1, 0, 0, 0, 0);
        }
    }
}
