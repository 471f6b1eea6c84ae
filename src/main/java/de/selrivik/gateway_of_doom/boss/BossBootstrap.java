/*
 * Hooks three boss modules into Fabric at mod start. Each module first registers its content, then
 * its default attributes, then its commands and server or entity event handlers. The player
 * callbacks below share one gate: while RootStunEffect.stunned reports true, attacks, item, block
 * and entity use, and block breaking are all refused.
 */
package de.selrivik.gateway_of_doom.boss;

import de.selrivik.gateway_of_doom.bramblebacktest.EntanglingRootEntity;
import de.selrivik.gateway_of_doom.bramblebacktest.RootStunEffect;
import de.selrivik.gateway_of_doom.bramblebacktest.RunenwurzTest;
import de.selrivik.gateway_of_doom.phoenixtest.VoidwingTest;
import de.selrivik.gateway_of_doom.sensenmanntest.SensenmannTest;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.world.InteractionResult;

public final class BossBootstrap {
    private BossBootstrap() {}

    public static void register() {
        SensenmannTest.register();
        RunenwurzTest.register();
        VoidwingTest.register();
        // The attributes step must follow register(), because RunenwurzTest.attributes() reads
        // TYPE, which only register() assigns; called earlier it would pass null.
        SensenmannTest.attributes();
        RunenwurzTest.attributes();
        VoidwingTest.attributes();
        // The command dispatcher is only handed out inside this callback, so the three command
        // trees are added here and not directly in register().
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> {
            SensenmannTest.commands(dispatcher);
            RunenwurzTest.commands(dispatcher);
            VoidwingTest.commands(dispatcher);
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> VoidwingTest.started());
        ServerEntityEvents.ENTITY_LOAD.register(VoidwingTest::joined);
        // FAIL cancels the attack and PASS lets normal handling continue. A stunned player may
        // still attack an EntanglingRootEntity, so a trapped player can hit their way out.
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) ->
                RootStunEffect.stunned(player) && !(target instanceof EntanglingRootEntity) ? InteractionResult.FAIL : InteractionResult.PASS);
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // eyeUse runs before the stun check, so it sees every item use, including uses that
            // are then refused.
            VoidwingTest.eyeUse(level, player.getItemInHand(hand));
            return RootStunEffect.stunned(player) ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                RootStunEffect.stunned(player) ? InteractionResult.FAIL : InteractionResult.PASS);
        UseEntityCallback.EVENT.register((player, level, hand, target, hit) ->
                RootStunEffect.stunned(player) ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackBlockCallback.EVENT.register((player, level, hand, pos, side) ->
                RootStunEffect.stunned(player) ? InteractionResult.FAIL : InteractionResult.PASS);
        // For BEFORE, returning false cancels the break, so stunned players cannot break blocks.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> !RootStunEffect.stunned(player));
    }
}
