/*
 * Cancels Player.attack at its start whenever GolemStun reports the player as stunned.
 */
package de.selrivik.gateway_of_doom.mixin;

import de.selrivik.gateway_of_doom.entity.GolemStun;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attacks cannot be issued during golem stun.
 */
@Mixin(Player.class)
public abstract class GolemStunPlayerMixin {

    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void gateway_stunnedAttack(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a Player at compile
        // time.
        if (GolemStun.isStunned((Player) (Object) this)) {
            ci.cancel();
        }
    }
}
