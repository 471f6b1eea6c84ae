/*
 * Overrides the projectile factory of AshenZombieEntity, so this zombie throws VoidCrystalEntity
 * instances created in the given server level with the VOID_CRYSTAL type; everything else is
 * inherited.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;

/** Variante des Ashen Zombies mit eigenem Kristallwurf. */
public final class VoidZombieEntity extends AshenZombieEntity {
    public VoidZombieEntity(final EntityType<? extends Zombie> type, final Level level) { super(type, level); }
    @Override protected GhastHeadEntity createProjectile(final ServerLevel level) {
        return new VoidCrystalEntity(ModEntities.VOID_CRYSTAL, level);
    }
}
