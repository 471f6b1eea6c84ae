// Stand-in for Minecraft's ProjectileUtil: entity hits along a segment, mob arrows, turning toward the flight.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return nearestOnSegment(level, projectile, from, to, area, filter, Double.MAX_VALUE);
    }

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
        return nearestOnSegment(shooter.level(), shooter, from, to, area, filter, maxDistanceSqr);
    }

    private static EntityHitResult nearestOnSegment(Level level, Entity self, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double max) {
        Vec3 d = to.subtract(from);
        double len2 = Math.max(d.lengthSqr(), 1.0E-9);
        EntityHitResult best = null;
        for (Entity e : level.getEntitiesOfClass(Entity.class, area, e -> e != self && filter.test(e))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double t = Math.clamp(c.subtract(from).dot(d) / len2, 0, 1);
            Vec3 p = from.add(d.scale(t));
            // Tests only the segment point nearest the box centre against the box grown by 0.3;
            // Minecraft clips the segment against the grown box itself.
            if (!e.getBoundingBox().inflate(0.3).contains(p)) continue;
            double dist = from.distanceToSqr(p);
            if (dist < max) {
                max = dist;
                best = new EntityHitResult(e, p);
            }
        }
        return best;
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrowStack, float velocity, ItemStack weapon) {
        // Ignores the arrow stack, velocity and weapon and always makes a plain Arrow; Minecraft
        // builds the arrow from the given stack.
        Arrow arrow = new Arrow(EntityTypes.ARROW, shooter.level());
        arrow.setOwner(shooter);
        arrow.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        return arrow;
    }

    public static void rotateTowardsMovement(Entity entity, float amount) {
        Vec3 v = entity.getDeltaMovement();
        if (v.lengthSqr() < 1.0E-7) return;
        float yaw = (float) Math.toDegrees(Math.atan2(v.x, v.z));
        float pitch = (float) Math.toDegrees(Math.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z)));
        entity.setYRot(entity.getYRot() + (yaw - entity.getYRot()) * amount);
        entity.setXRot(entity.getXRot() + (pitch - entity.getXRot()) * amount);
    }
}
