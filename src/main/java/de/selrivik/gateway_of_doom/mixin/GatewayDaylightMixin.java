package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Portal-Mobs verbrennen NICHT in der Sonne.
 *
 * Markiert werden die Portal-Kreaturen über den Command-Tag
 * {@code gateway_of_doom_mob}; für sie liefert die Tageslicht-Prüfung
 * immer {@code false}.
 */
@Mixin(class_1308.class)
public abstract class GatewayDaylightMixin {

    /**
     * Cancellable at HEAD: setting a return value skips the original check entirely for tagged
     * mobs.
     */
    @Inject(method = "method_5972", at = @At("HEAD"), cancellable = true)
    private void gateway$noSunburn(CallbackInfoReturnable<Boolean> cir) {
        class_1308 self = (class_1308) (Object) this;
        // The tag string must match exactly the one given to portal mobs; untagged mobs run the
        // original logic.
        if (self.method_5752().contains("gateway_of_doom_mob")) {
            cir.setReturnValue(false);
        }
    }
}
