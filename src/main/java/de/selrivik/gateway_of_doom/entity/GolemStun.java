/*
 * Helpers for the golem stun effect: checking for it, applying it for 60 ticks, and halting an
 * entity's actions. apply leaves an existing stun untouched rather than refreshing or stacking it.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class GolemStun {

    public static final int DURATION_TICKS = 60;

    private GolemStun() {
    }

    public static boolean isStunned(LivingEntity entity) {
        return entity.hasEffect(ModGolemEffects.stunned());
    }

    public static void apply(LivingEntity entity) {
        if (!isStunned(entity)) {
            entity.addEffect(new MobEffectInstance(
                    ModGolemEffects.stunned(), DURATION_TICKS, 0, false, true, true));
        }
    }

    public static void stopActions(LivingEntity entity) {
        entity.stopUsingItem();
        // Zeroes horizontal motion and keeps only downward vertical motion, so the entity can
        // still fall but not rise.
        entity.setDeltaMovement(0.0D, Math.min(0.0D, entity.getDeltaMovement().y), 0.0D);
    }
}
