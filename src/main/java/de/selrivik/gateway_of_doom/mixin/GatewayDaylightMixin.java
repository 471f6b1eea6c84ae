package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.world.entity.Mob;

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
@Mixin(Mob.class)
public abstract class GatewayDaylightMixin {

    /**
     * Cancellable at HEAD: setting a return value skips the original check entirely for tagged
     * mobs.
     */
    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void gateway$noSunburn(CallbackInfoReturnable<Boolean> cir) {
        Mob self = (Mob) (Object) this;
        // The tag string must match exactly the one given to portal mobs; untagged mobs run the
        // original logic.
        if (self.entityTags().contains("gateway_of_doom_mob")) {
            cir.setReturnValue(false);
        }
    }
}
