// Stand-in for Minecraft's AgeableMob (passive animals); concrete so vanilla animals without own classes spawn.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }
}
