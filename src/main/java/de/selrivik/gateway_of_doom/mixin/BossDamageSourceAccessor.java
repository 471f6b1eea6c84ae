/*
 * Lets mod code call DamageSource's four-argument constructor, taking a damage type holder, a
 * direct entity, an owner entity and a position.
 */
package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DamageSource.class)
public interface BossDamageSourceAccessor {

    @Invoker("<init>")
    static DamageSource create(Holder<DamageType> type, Entity direct, Entity owner, Vec3 position) {
        // Reached only if Mixin did not replace this body with the constructor call.
        throw new AssertionError("Mixin constructor invoker was not applied");
    }
}
