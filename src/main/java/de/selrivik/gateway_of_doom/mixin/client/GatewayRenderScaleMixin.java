/*
 * Draws a living entity on the client scaled by its gateway factor, injected before the renderer's
 * own scale step so both scalings multiply.
 */
package de.selrivik.gateway_of_doom.mixin.client;

import de.selrivik.gateway_of_doom.entity.GatewayScaledEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render-Ebene: lebende Entities werden mit ihrem Gateway-Skalierwert
 * sichtbar groß/klein dargestellt.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class GatewayRenderScaleMixin {

    /**
     * Injektion am HEAD von scale(): skaliert den MatrixStack gleichmäßig.
     */
    @Inject(method = "method_4042", at = @At("HEAD"))
    private void gateway$applyRenderScale(class_1309 entity, class_4587 matrices, float amount, CallbackInfo ci) {
        // Reads the per-entity factor through GatewayScaledEntity; the cast throws if the entity
        // lacks it.
        float s = ((GatewayScaledEntity) entity).gateway$getScale();
        // Zero, negative and exactly 1.0 leave the matrix untouched; 2.0 doubles size on every
        // axis.
        if (s > 0 && s != 1.0f) {
            matrices.method_22905(s, s, s);
        }
    }
}
