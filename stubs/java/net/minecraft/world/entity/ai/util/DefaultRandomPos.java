// Stand-in for Minecraft's DefaultRandomPos: random walk targets near a mob (on the ground level of its feet).
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        double a = mob.getRandom().nextDouble() * Math.PI * 2, r = mob.getRandom().nextDouble() * horizontal;
        return mob.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 dir = mob.position().subtract(awayFrom);
        dir = new Vec3(dir.x, 0, dir.z);
        if (dir.lengthSqr() < 1.0E-4) return getPos(mob, horizontal, vertical);
        return mob.position().add(dir.normalize().scale(horizontal));
    }
}
