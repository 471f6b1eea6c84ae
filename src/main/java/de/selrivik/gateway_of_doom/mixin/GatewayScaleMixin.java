/*
 * Intercepts the value returned by Entity.getDimensions and, for marked entities, replaces it with
 * the result of m_20388_ applied to a float read from the entity's persistent data.
 */
package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skaliert die Hitbox von Gateway-Mobs mit deren gespeicherter Skalierung.
 */
@Mixin(Entity.class)
public abstract class GatewayScaleMixin {

    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void gateway_scaleDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        // The double cast is needed because the mixin class is not itself an Entity at compile
        // time.
        Entity self = (Entity) (Object) this;
        // Entities whose m_19880_() lacks "gateway_of_doom_mob" keep the original dimensions.
        if (!self.m_19880_().contains("gateway_of_doom_mob")) return;

        float scale = self.getPersistentData().m_128457_("gateway_scale");
        // Zero, negative values and exactly 1.0 leave the result untouched, while a scale of 2.0
        // is passed on to m_20388_.
        if (scale > 0.0f && scale != 1.0f) {
            cir.setReturnValue(cir.getReturnValue().m_20388_(scale));
        }
    }
}
