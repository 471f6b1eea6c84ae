// Stand-in for Minecraft's Hoglin: zombification immunity flag.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.level.Level;

public class Hoglin extends AgeableMob {
    private boolean immuneToZombification;

    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }

    /**
     * Only stored; Hoglins never zombify in this stub.
     */
    public void setImmuneToZombification(boolean immune) { immuneToZombification = immune; }
}
