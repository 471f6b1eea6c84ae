/*
 * Checks GolemStun.isStunned on the entity at the start of the movement, jump, item-use and
 * per-tick AI methods. While the check holds, movement input is zeroed, jumps and item use are
 * cancelled, and each AI step first stops the entity's actions.
 */
package de.selrivik.gateway_of_doom.mixin;

import de.selrivik.gateway_of_doom.entity.GolemStun;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stunned living entities cannot move, jump or use items.
 */
@Mixin(LivingEntity.class)
public abstract class GolemStunLivingMixin {

    /**
     * Swapping the travel argument for Vec3.ZERO lets travel still run, but with no requested
     * motion instead of being skipped.
     */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 gateway_stunnedMovement(Vec3 input) {
        return GolemStun.isStunned((LivingEntity) (Object) this) ? Vec3.ZERO : input;
    }

    /**
     * One injector covers four methods. Cancelling each at HEAD skips its whole body, so a stunned
     * entity neither jumps nor starts or releases item use.
     */
    @Inject(
            method = {"jumpFromGround", "jumpInLiquid", "startUsingItem", "releaseUsingItem"},
            at = @At("HEAD"),
            cancellable = true
    )
    private void gateway_stunnedAction(CallbackInfo ci) {
        if (GolemStun.isStunned((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void gateway_stunnedTick(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (GolemStun.isStunned(self)) {
            // Runs at the start of every aiStep while stunned, before the rest of the step.
            GolemStun.stopActions(self);
        }
    }
}
