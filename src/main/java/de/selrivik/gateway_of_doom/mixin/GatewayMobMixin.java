/*
 * Cancels the loot-table drop of any living entity tagged gateway_of_doom_no_drops by hooking the
 * start of LivingEntity.dropFromLootTable; untagged entities drop loot as usual.
 */
package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Verhindert Loot-Drops für Doom-Spawns anhand eines Entity-Tags.
 */
@Mixin(LivingEntity.class)
public abstract class GatewayMobMixin {

    @Inject(method = "dropFromLootTable", at = @At("HEAD"), cancellable = true)
    private void gateway_preventLootDrops(ServerLevel serverLevel, DamageSource damageSource, boolean causedByPlayer, CallbackInfo ci) {
        // The mixin is merged into LivingEntity, so casting through Object yields the dying entity
        // itself.
        var self = (LivingEntity) (Object) this;

        // Markierte Entities lassen keinen Loot fallen
        if (self.entityTags().contains("gateway_of_doom_no_drops")) {
            // Cancelling at HEAD skips the entire loot-table roll for this death.
            ci.cancel();
        }
    }
}
