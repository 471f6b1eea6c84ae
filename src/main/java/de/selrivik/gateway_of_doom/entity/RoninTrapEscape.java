/*
 * Decides, once per boss tick, whether the boss is stuck and moves it out. It prefers a computed
 * vertical jump with steered horizontal drift onto a ledge, and teleports to a safe nearby spot
 * when no jump arc is clear. tick samples the position every CHECK_INTERVAL ticks to measure how
 * long the boss has stood still. Being blocked on all eight headings, or having a target above it
 * that it cannot path to, triggers an escape. While jumpLanding is set, later ticks go to fly
 * until the boss lands or gives up and teleports. Each instance keeps its own counters, so each
 * boss needs its own instance.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Lets the Azure Ronin jump or teleport out when it is enclosed or cannot reach a target above it. */
public final class RoninTrapEscape {
    /**
     * Ticks between stuck checks, and also the amount stationaryTicks grows at each still check.
     */
    private static final int CHECK_INTERVAL = 10;
    /**
     * Ticks before another escape after a jump or teleport. A failed teleport search waits only 40
     * ticks.
     */
    private static final int COOLDOWN = 100;
    /**
     * Heading offsets in degrees, ordered nearest to the base direction first. They are used for
     * the enclosure sweeps and both landing searches.
     */
    private static final int[] ANGLES = {0, 45, -45, 90, -90, 135, -135, 180};

    private int checkIn;
    private int cooldown;
    private int stationaryTicks;
    private int flightTicks;
    /**
     * Position at the last check where the boss had moved more than half a block. It is null
     * before the first check and after a reset.
     */
    private Vec3 lastProgress;
    /**
     * Target point of the jump in progress, or null when no jump is under way.
     */
    private Vec3 jumpLanding;

    /**
     * True only during a jump. A teleport completes within a single call and never sets
     * jumpLanding.
     */
    public boolean isEscaping() {
        return jumpLanding != null;
    }

    /**
     * Returns true when it moved the boss this tick (launching, flying or teleporting), so the
     * caller can skip its own movement. cancelAttack runs before any jump or teleport.
     */
    public boolean tick(ServerLevel level, AzureBladeEntity boss, LivingEntity target, Runnable cancelAttack) {
        // The cooldown keeps counting down even while the boss is disabled or in flight.
        if (cooldown > 0) cooldown--;
        // A dead, AI-less, riding or stunned boss abandons any jump and restarts stillness
        // tracking.
        if (!boss.isAlive() || boss.isNoAi() || boss.isPassenger() || GolemStun.isStunned(boss)) {
            jumpLanding = null;
            stationaryTicks = 0;
            lastProgress = null;
            return false;
        }
        if (jumpLanding != null) return fly(level, boss, target, cancelAttack);
        if (target != null && !target.isAlive()) target = null;
        // checkIn starts at 0, so the first call checks immediately and later calls check every 10
        // ticks.
        if (--checkIn > 0) return false;
        checkIn = CHECK_INTERVAL;
        Vec3 position = boss.position();
        // Moving less than 0.5 blocks (0.25 squared) since lastProgress adds 10 ticks. Two still
        // checks reach the 20 required below, and four reach the 40 that strandedBelow needs.
        if (lastProgress != null && position.distanceToSqr(lastProgress) <= 0.25) {
            stationaryTicks += CHECK_INTERVAL;
        } else {
            lastProgress = position;
            stationaryTicks = 0;
        }
        if (cooldown > 0 || !boss.onGround() || stationaryTicks < 20) return false;
        // Enclosed when no direction around the boss is clear.
        boolean enclosed = horizontallyBlocked(level, boss);
        Path path = boss.getNavigation().getPath();
        // Stranded means the target is more than 1.25 blocks higher and the current path is
        // missing or cannot reach its end.
        boolean strandedBelow = target != null && target.getY() > boss.getY() + 1.25
                && stationaryTicks >= 40 && (path == null || !path.canReach());
        if (!enclosed && !strandedBelow) return false;
        // If no landing has a clear jump arc, a teleport is tried instead.
        Vec3 landing = findJump(level, boss, target);
        if (landing != null) {
            cancelAttack.run();
            boss.getNavigation().stop();
            jumpLanding = landing;
            flightTicks = 0;
            boss.setOnGround(false);
            boss.fallDistance = 0.0;
            // The launch is purely vertical; fly adds horizontal drift once the boss has risen to
            // the landing height.
            boss.setDeltaMovement(0.0, launchSpeed(landing.y - boss.getY()), 0.0);
            cooldown = COOLDOWN;
            stationaryTicks = 0;
            boss.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 0.8F);
            level.sendParticles(ParticleTypes.CLOUD, boss.getX(), boss.getY() + 0.2, boss.getZ(),
                    8, 0.3, 0.1, 0.3, 0.03);
            return true;
        }
        return vanish(level, boss, target, cancelAttack);
    }

    private boolean fly(ServerLevel level, AzureBladeEntity boss, LivingEntity target,
                        Runnable cancelAttack) {
        boss.getNavigation().stop();
        boss.fallDistance = 0.0;
        // The flight ends after 70 ticks or on touching ground. onGround is ignored for the first
        // two ticks so that the launch tick is not mistaken for a landing.
        if (++flightTicks > 70 || (flightTicks > 2 && boss.onGround())) {
            // A landing counts when the boss is no more than 0.5 blocks below the target height
            // and within 1.2 blocks of it horizontally. Anything else falls back to a teleport.
            boolean landed = boss.getY() >= jumpLanding.y - 0.5
                    && Math.hypot(boss.getX() - jumpLanding.x,
                    boss.getZ() - jumpLanding.z) < 1.2;
            jumpLanding = null;
            lastProgress = boss.position();
            stationaryTicks = 0;
            return landed ? false : vanish(level, boss, target, cancelAttack);
        }
        Vec3 horizontal = new Vec3(jumpLanding.x - boss.getX(), 0.0,
                jumpLanding.z - boss.getZ());
        Vec3 motion = Vec3.ZERO;
        // Drift starts only once the boss is at least 0.1 above the landing height and more than
        // 0.02 blocks away horizontally (0.0004 squared). It moves at up to 0.3 blocks per tick
        // and pauses for the tick if the swept box would hit something.
        if (boss.getY() >= jumpLanding.y + 0.1 && horizontal.lengthSqr() > 0.0004) {
            motion = horizontal.normalize().scale(Math.min(0.3, horizontal.length()));
            if (!clear(level, boss, boss.getBoundingBox().expandTowards(motion))) motion = Vec3.ZERO;
        }
        // Vertical speed is left to gravity.
        boss.setDeltaMovement(motion.x, boss.getDeltaMovement().y, motion.z);
        return true;
    }

    private boolean vanish(ServerLevel level, AzureBladeEntity boss, LivingEntity target,
                           Runnable cancelAttack) {
        Vec3 landing = findTeleport(level, boss, target);
        // A failed search retries after 40 ticks rather than waiting the full cooldown.
        cooldown = landing == null ? 40 : COOLDOWN;
        stationaryTicks = 0;
        if (landing == null) return false;
        cancelAttack.run();
        boss.getNavigation().stop();
        smoke(level, boss);
        boss.teleportTo(landing.x, landing.y, landing.z);
        boss.setDeltaMovement(Vec3.ZERO);
        boss.fallDistance = 0.0;
        // Setting lastProgress to the destination restarts stillness tracking from there.
        lastProgress = landing;
        smoke(level, boss);
        boss.playSound(SoundEvents.ENDERMAN_TELEPORT, 0.65F, 1.25F);
        return true;
    }

    /**
     * Sweeps the bounding box 0.9 blocks along each of the eight headings. Any single clear sweep
     * means the boss is not enclosed.
     */
    private static boolean horizontallyBlocked(ServerLevel level, AzureBladeEntity boss) {
        for (int angle : ANGLES) {
            double radians = Math.toRadians(angle);
            AABB sweep = boss.getBoundingBox()
                    .expandTowards(Math.cos(radians) * 0.9, 0.0, Math.sin(radians) * 0.9);
            if (clear(level, boss, sweep)) return false;
        }
        return true;
    }

    private static Vec3 findJump(ServerLevel level, AzureBladeEntity boss, LivingEntity target) {
        // With no target, yaw plus 90 degrees turns the boss's facing into an angle measured from
        // +X toward +Z, matching the atan2 form used for a target.
        double base = target == null
                ? Math.toRadians(boss.getYRot() + 90.0F)
                : Math.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX());
        // Searches lowest height first, then the nearest radius, then headings closest to the
        // base, so the smallest climb wins.
        for (int height = 1; height <= 32; height++) {
            for (double radius : new double[]{1.5, 2.5, 3.5}) {
                for (int offset : ANGLES) {
                    double angle = base + Math.toRadians(offset);
                    Vec3 landing = new Vec3(boss.getX() + Math.cos(angle) * radius,
                            Math.floor(boss.getY()) + height,
                            boss.getZ() + Math.sin(angle) * radius);
                    if (!safeLanding(level, boss, landing)) continue;
                    // The apex is the peak rise for the speed needed to reach the landing. The
                    // three checks cover the straight climb to that peak, the horizontal move at
                    // peak height, and the descent onto the landing.
                    double apex = apex(launchSpeed(landing.y - boss.getY()));
                    AABB start = boss.getBoundingBox();
                    AABB top = start.move(0.0, apex, 0.0);
                    Vec3 delta = landing.subtract(boss.position());
                    if (!clear(level, boss, start.expandTowards(0.0, apex, 0.0))
                            || !clear(level, boss, top.expandTowards(delta.x, 0.0, delta.z))
                            || !clear(level, boss, start.move(delta)
                                    .expandTowards(0.0, apex - delta.y, 0.0))) continue;
                    return landing;
                }
            }
        }
        return null;
    }

    private static Vec3 findTeleport(ServerLevel level, AzureBladeEntity boss, LivingEntity target) {
        double base = target == null
                ? Math.toRadians(boss.getYRot() + 90.0F)
                : Math.atan2(target.getZ() - boss.getZ(), target.getX() - boss.getX());
        // Searches outward by radius, then by heading, and in each column from 32 above down to 2
        // below. The first safe spot that is not itself enclosed is used, which is the highest one
        // in that column.
        for (double radius : new double[]{2.5, 4.0, 6.0, 8.0, 12.0}) {
            for (int offset : ANGLES) {
                double angle = base + Math.toRadians(offset);
                for (int height = 32; height >= -2; height--) {
                    Vec3 landing = new Vec3(boss.getX() + Math.cos(angle) * radius,
                            Math.floor(boss.getY()) + height,
                            boss.getZ() + Math.sin(angle) * radius);
                    if (safeLanding(level, boss, landing)
                            && !horizontallyBlockedAt(level, boss, landing)) return landing;
                }
            }
        }
        return null;
    }

    private static boolean horizontallyBlockedAt(ServerLevel level, AzureBladeEntity boss,
                                                 Vec3 landing) {
        AABB body = boss.getBoundingBox().move(landing.subtract(boss.position()));
        for (int angle : ANGLES) {
            double radians = Math.toRadians(angle);
            if (clear(level, boss, body.expandTowards(Math.cos(radians) * 0.9, 0.0,
                    Math.sin(radians) * 0.9))) return false;
        }
        return true;
    }

    public static boolean safeLanding(ServerLevel level, AzureBladeEntity boss, Vec3 landing) {
        // The boss position is at its feet, so moving the box by landing minus position puts the
        // box bottom at landing.y.
        AABB body = boss.getBoundingBox().move(landing.subtract(boss.position()));
        // The height limits use <=, stricter than in clear, so the body may not touch the world's
        // bottom or top.
        if (!loaded(level, body) || body.minY <= level.getMinY() || body.maxY >= level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(body)) return false;
        // Floor cells are sampled 0.05 below the feet, with the footprint inset by 0.02 so that
        // blocks merely touching the box edges are ignored. Every cell must have a sturdy top
        // face, no fluid and no hazard.
        for (BlockPos floor : BlockPos.betweenClosed(
                BlockPos.containing(body.minX + 0.02, landing.y - 0.05, body.minZ + 0.02),
                BlockPos.containing(body.maxX - 0.02, landing.y - 0.05, body.maxZ - 0.02))) {
            BlockState state = level.getBlockState(floor);
            if (!state.isFaceSturdy(level, floor, Direction.UP)
                    || !state.getFluidState().isEmpty() || hazardous(state)) return false;
        }
        // The spot must also be free of colliding blocks and of any other living entity within 0.1
        // blocks.
        return clear(level, boss, body) && level.getEntitiesOfClass(LivingEntity.class,
                body.inflate(0.1), entity -> entity != boss && entity.isAlive()).isEmpty();
    }

    /**
     * True only if the box is loaded, inside the height limits and the world border, collides with
     * nothing, contains no liquid and overlaps no hazardous block.
     */
    private static boolean clear(ServerLevel level, AzureBladeEntity boss, AABB body) {
        if (!loaded(level, body) || body.minY < level.getMinY()
                || body.maxY > level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(body)
                || !level.noCollision(boss, body) || level.containsAnyLiquid(body)) return false;
        for (BlockPos position : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, body.minY, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
            if (hazardous(level.getBlockState(position))) return false;
        }
        return true;
    }

    private static boolean loaded(ServerLevel level, AABB body) {
        // Flooring before the shift maps negative coordinates to the correct chunk. For example, x
        // = -0.5 floors to -1 and gives chunk -1, whereas a plain cast would give 0.
        int minX = (int) Math.floor(body.minX) >> 4;
        int maxX = (int) Math.floor(body.maxX) >> 4;
        int minZ = (int) Math.floor(body.minZ) >> 4;
        int maxZ = (int) Math.floor(body.maxZ) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * Returns the smallest speed, in 0.05 steps from 0.7, whose simulated rise reaches the needed
     * height plus 2.5 blocks. For a rise of 0, apex(0.7) is about 3.12, so 0.7 is returned
     * directly.
     */
    private static double launchSpeed(double height) {
        double speed = 0.7;
        while (apex(speed) < height + 2.5) speed += 0.05;
        return speed;
    }

    /**
     * Simulates up to 100 ticks, stopping once the speed is no longer positive. Each tick adds the
     * current speed, then subtracts 0.08 gravity and applies 0.98 drag. For 0.7 the rises are
     * 0.70, 0.61, 0.52, 0.43 and so on, summing to about 3.12.
     */
    private static double apex(double speed) {
        double height = 0.0;
        for (int tick = 0; tick < 100 && speed > 0.0; tick++) {
            height += speed;
            speed = (speed - 0.08) * 0.98;
        }
        return height;
    }

    /**
     * Blocks listed here are rejected both as floor and anywhere inside a swept or landing box.
     */
    private static boolean hazardous(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW);
    }

    /**
     * Called before and after a teleport, so a smoke burst appears at both ends.
     */
    private static void smoke(ServerLevel level, AzureBladeEntity boss) {
        level.sendParticles(ParticleTypes.SMOKE, boss.getX(), boss.getY() + 1.0,
                boss.getZ(), 24, 0.45, 0.65, 0.45, 0.025);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, boss.getX(), boss.getY() + 1.0,
                boss.getZ(), 12, 0.4, 0.6, 0.4, 0.02);
    }
}
