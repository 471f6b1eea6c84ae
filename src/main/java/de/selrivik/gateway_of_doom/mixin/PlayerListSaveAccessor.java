/*
 * Lets other code call PlayerList's save method for a single ServerPlayer, so players can be
 * written one at a time.
 */
package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface PlayerListSaveAccessor {

    @Invoker("save")
    void gateway$savePlayer(ServerPlayer player);
}
