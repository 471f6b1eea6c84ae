// Stand-in for Minecraft's MoveControl: turns the mob toward the wanted position and walks forward.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedZ, speedModifier;
    private boolean wanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedZ = z;
        speedModifier = speed;
        wanted = true;
    }

    public void tick() {
        mob.zza = 0;
        if (!wanted) return;
        wanted = false;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        if (dx * dx + dz * dz < 0.01) return;
        mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90);
        mob.setYBodyRot(mob.getYRot());
        // zza takes the bare modifier here; Minecraft multiplies it by the mob's movement speed
        // attribute.
        mob.zza = (float) speedModifier;
    }
}
