// Stand-in for Minecraft's Explosion: where it happened, how big, and who caused it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record Explosion(Entity getDirectSourceEntity, Vec3 center, float radius) {
}
