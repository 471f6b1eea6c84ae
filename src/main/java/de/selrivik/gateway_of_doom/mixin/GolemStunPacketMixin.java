package de.selrivik.gateway_of_doom.mixin;

import de.selrivik.gateway_of_doom.entity.GolemStun;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ignores use, use-on and player action packets from stunned players once they are
 * handled on the server thread. Movement packets remain untouched.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class GolemStunPacketMixin {

    /**
     * Bound by Mixin to the listener's own player field.
     */
    @Shadow
    public ServerPlayer player;

    @Inject(
            method = {"handleUseItem", "handleUseItemOn", "handlePlayerAction"},
            at = @At("HEAD"),
            cancellable = true
    )
    private void gateway_stunnedUse(CallbackInfo ci) {
        // Calls made off the server thread pass through untouched, so the stun state is only read
        // on the server thread.
        if (player.level().getServer().isSameThread() && GolemStun.isStunned(player)) {
            ci.cancel();
        }
    }
}
