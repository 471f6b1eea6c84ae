/*
 * Adds two stun checks to Mob. While GolemStun.isStunned holds, server-side AI ticks are skipped
 * and melee hits fail.
 */
package de.selrivik.gateway_of_doom.mixin;

import de.selrivik.gateway_of_doom.entity.GolemStun;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mobs stop thinking and cannot strike while stunned; their navigation path is cleared.
 */
@Mixin(Mob.class)
public abstract class GolemStunMobMixin {

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void gateway_stunnedAi(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        if (GolemStun.isStunned(self)) {
            // The path is cleared before cancelling, because skipping serverAiStep alone leaves
            // the current navigation path in place.
            self.getNavigation().stop();
            ci.cancel();
        }
    }

    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void gateway_stunnedStrike(CallbackInfoReturnable<Boolean> cir) {
        if (GolemStun.isStunned((Mob) (Object) this)) {
            // Setting a return value cancels the call, so doHurtTarget returns false without
            // running its body.
            cir.setReturnValue(false);
        }
    }
}
