// Stand-in for Minecraft's AbstractPiglin: zombification immunity flag.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class AbstractPiglin extends Monster {
    private boolean immuneToZombification;

    public AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    /**
     * Only stored; piglins never zombify in this stub.
     */
    public void setImmuneToZombification(boolean immune) { immuneToZombification = immune; }
}
