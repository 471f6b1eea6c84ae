// Stand-in for Minecraft's PathNavigation: walks straight toward a position or a followed entity through the MoveControl.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    private final Mob mob;
    private Path path;
    private Entity followed;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * One-point path, no pathfinding, accuracy ignored; Minecraft searches around blocks and may
     * return null.
     */
    public Path createPath(BlockPos target, int accuracy) {
        return new Path(target);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null) return false;
        this.path = path;
        this.followed = null;
        this.speed = speed;
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 0), speed);
    }

    /**
     * Unlike Minecraft, which paths once to where the entity stands, tick keeps steering to its
     * live position.
     */
    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        followed = entity;
        return true;
    }

    public Path getPath() { return path; }
    public boolean isDone() { return path == null; }

    public void stop() {
        path = null;
        followed = null;
    }

    public void tick() {
        if (path == null) return;
        double x, y, z;
        if (followed != null && followed.isAlive()) {
            x = followed.getX(); y = followed.getY(); z = followed.getZ();
        } else {
            x = path.getTarget().getX() + 0.5; y = path.getTarget().getY(); z = path.getTarget().getZ() + 0.5;
        }
        double dx = x - mob.getX(), dz = z - mob.getZ();
        if (dx * dx + dz * dz < 0.5) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(x, y, z, speed);
    }
}
