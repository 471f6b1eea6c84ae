/*
 * Routes player data from automatic saves into an IncrementalPlayerAutosave queue, which writes it
 * over later ticks; other saves still write all players at once. autoSave marks the save as
 * automatic, saveEverything's call to PlayerList.saveAll reads and clears that mark, and the end
 * of each tickChildren advances the queue.
 */
package de.selrivik.gateway_of_doom.mixin;

import de.selrivik.gateway_of_doom.performance.AutosaveAccess;
import de.selrivik.gateway_of_doom.performance.IncrementalPlayerAutosave;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Spreads periodic player saves across server ticks; vanilla performs one giant batch here. */
@Mixin(MinecraftServer.class)
public abstract class IncrementalAutosaveMixin implements AutosaveAccess {

    @Unique
    private final IncrementalPlayerAutosave gateway$playerAutosave = new IncrementalPlayerAutosave();
    /**
     * True only during an autoSave-driven saveEverything call that qualifies for incremental
     * saving, until the first saveAll redirect consumes it.
     */
    @Unique
    private boolean gateway$automaticSave;

    @Override
    public IncrementalPlayerAutosave gateway$autosave() {
        return gateway$playerAutosave;
    }

    @Redirect(method = "autoSave", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;saveEverything(ZZZ)Z"))
    private boolean gateway$automaticSave(MinecraftServer server, boolean silent, boolean flush, boolean force) {
        // The previous value is restored in finally, so an exception or a nested call does not
        // leave the flag set.
        boolean previous = gateway$automaticSave;
        // Only saves that neither flush nor force qualify. For example, flush=false and
        // force=false with incremental saving enabled gives true, while force=true always gives
        // false.
        gateway$automaticSave = IncrementalPlayerAutosave.enabled() && !flush && !force;
        try {
            return server.saveEverything(silent, flush, force);
        } finally {
            gateway$automaticSave = previous;
        }
    }

    @Redirect(method = "saveEverything", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;saveAll()V"))
    private void gateway$savePlayers(PlayerList players) {
        if (gateway$automaticSave) {
            // Clearing the flag first means any further saveAll in the same call writes all
            // players directly.
            gateway$automaticSave = false;
            gateway$playerAutosave.enqueue((MinecraftServer) (Object) this);
        } else {
            players.saveAll();
            // After a full write the queued players were just saved, so pending entries are
            // dropped.
            gateway$playerAutosave.clearPending();
        }
    }

    @Inject(method = "tickChildren", at = @At("TAIL"))
    private void gateway$drainPlayerSaves(CallbackInfo ci) {
        gateway$playerAutosave.tick((MinecraftServer) (Object) this);
    }
}
