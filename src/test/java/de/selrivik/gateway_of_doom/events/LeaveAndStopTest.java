/*
 * Checks what happens when a player leaves a portal's dimension, when config saves are repeated
 * and when the server stops. The portal's private HUD bar drops a player who leaves the dimension
 * and adds them back after they return. A config save from the client is confirmed, but a second
 * save right after it is not. A restart stops the diagnostic run, frees the portal's chunk ticket,
 * empties the bar and lets a save succeed again.
 */
package de.selrivik.gateway_of_doom.events;

import static org.junit.jupiter.api.Assertions.*;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.command.Eyes;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.network.SaveConfigC2SPayload;
import java.lang.reflect.Field;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LeaveAndStopTest {
    @AfterEach
    void cleanUp() {
        // The flag is switched off and saved so the test run does not leave diagnostic commands
        // enabled.
        GatewayConfig.getInstance().importFromJson("{\"diagnosticTestCommandsEnabled\": false}");
        GatewayConfig.getInstance().save();
        TestHost.tick(1);
        Eyes.reset();
    }

    private static ServerBossEvent bar(GatewayPortalEntity gateway) throws Exception {
        // Reads the private bossBar field of the portal by reflection.
        Field field = GatewayPortalEntity.class.getDeclaredField("bossBar");
        field.setAccessible(true);
        return (ServerBossEvent) field.get(gateway);
    }

    private static String save() {
        // Sends the current config from the client as a save packet and returns the chat text
        // captured during one host tick.
        String json = GatewayConfig.getInstance().exportForEditing();
        return TestHost.captured(() -> {
            ClientPlayNetworking.send(new SaveConfigC2SPayload(json));
            TestHost.host().tick(1);
        });
    }

    @Test
    void levelChangeLeavesTheBarsDisconnectForgetsTheCooldownStopReleasesEverything() throws Exception {
        TestHost.run("/doom gateway open easy 20 64 0");
        TestHost.tick(5);
        GatewayPortalEntity gateway = Eyes.onlyGateway();
        ServerBossEvent bar = bar(gateway);
        assertTrue(bar.getPlayers().contains(Eyes.player()));
        Eyes.player().teleportTo(TestHost.host().server.getLevel(Level.NETHER), 20, 64, 0);
        // The player leaves the bar as soon as they teleport, with no tick in between.
        assertFalse(bar.getPlayers().contains(Eyes.player()));
        Eyes.player().teleportTo(TestHost.host().server.overworld(), 0, 64, 0);
        // Two ticks after the return let the portal add the player to its bar again.
        TestHost.tick(2);
        assertTrue(bar.getPlayers().contains(Eyes.player()));

        assertTrue(save().contains("doom.menu.saved"));
        // A second save right after the first gets no saved message.
        assertFalse(save().contains("doom.menu.saved"));

        // Enabled in memory only, since no save follows, so /doom test can run.
        GatewayConfig.getInstance().importFromJson("{\"diagnosticTestCommandsEnabled\": true}");
        TestHost.run("/doom test");
        MinecraftServer server = TestHost.host().server;
        assertTrue(GatewayDiagnosticTest.isRunning(server));
        ServerLevel overworld = server.overworld();
        ChunkPos chunk = ChunkPos.containing(gateway.blockPosition());
        // Before the restart the portal still holds a ticket on its chunk.
        assertTrue(overworld.getChunkSource().getTicketCount(chunk) > 0);
        TestHost.restart();
        // The checks after the restart read the old server, level and bar, which were kept before
        // restarting.
        assertFalse(GatewayDiagnosticTest.isRunning(server));
        assertEquals(0, overworld.getChunkSource().getTicketCount(chunk));
        assertTrue(bar.getPlayers().isEmpty());
        assertTrue(save().contains("doom.menu.saved"));
    }
}
