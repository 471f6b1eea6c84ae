/*
 * Checks that autosave queues every online player instead of writing them, then saves two per tick
 * until the queue is empty. With the system property gateway.autosave.enabled set to false, it
 * must write at once without counting a cycle. The private MinecraftServer.autoSave is called by
 * reflection. Three extra players join for the run; the finally block removes them and clears the
 * property.
 */
package de.selrivik.gateway_of_doom.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class IncrementalAutosaveTest {
    @Test
    void autosaveSavesPlayersTwoPerTickAndAllAtOnceWhenSwitchedOff() throws Exception {
        MinecraftServer server = TestHost.host().server;
        IncrementalPlayerAutosave autosave = ((AutosaveAccess) server).gateway$autosave();
        Method autoSave = MinecraftServer.class.getDeclaredMethod("autoSave");
        autoSave.setAccessible(true);
        List<ServerPlayer> extra = List.of(new ServerPlayer(server, server.overworld(), "CfgSaveA"),
                new ServerPlayer(server, server.overworld(), "CfgSaveB"), new ServerPlayer(server, server.overworld(), "CfgSaveC"));
        extra.forEach(server.getPlayerList()::placeNewPlayer);
        // This is the first extra player's save file; whether it exists shows if that player has
        // been written yet.
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("playerdata/" + extra.getFirst().getUUID() + ".snbt");
        try {
            int online = server.getPlayerList().getPlayers().size();
            long saved;
            // A batch that overran the 10 ms budget (slow disk, GC pause) rightly stops after one player: drain and retry.
            for (int attempt = 1; ; attempt++) {
                saved = autosave.savedPlayers();
                autoSave.invoke(server);
                assertEquals(online, autosave.pendingPlayers());
                assertTrue(Files.notExists(file));
                TestHost.tick(1);
                // Five attempts at most, so a host that stays slow fails the checks below instead
                // of looping forever.
                if (autosave.lastBatchMillis() < 10 || attempt == 5) break;
                // Drains the queue and deletes the file so that the retry starts with that player
                // unwritten.
                TestHost.tick(online);
                Files.deleteIfExists(file);
            }
            assertEquals(2, autosave.lastBatchPlayers(), "batch ms " + autosave.lastBatchMillis());
            assertEquals(online - 2, autosave.pendingPlayers());
            // At two per tick, (online + 1) / 2 ticks cover the online - 2 players still pending;
            // with 5 online, that gives 3 ticks for 3 players.
            TestHost.tick((online + 1) / 2);
            assertEquals(0, autosave.pendingPlayers());
            assertEquals(saved + online, autosave.savedPlayers());
            assertTrue(Files.exists(file));

            Files.delete(file);
            System.setProperty("gateway.autosave.enabled", "false");
            long cycles = autosave.cycles();
            autoSave.invoke(server);
            assertEquals(cycles, autosave.cycles());
            assertTrue(Files.exists(file));
        } finally {
            System.clearProperty("gateway.autosave.enabled");
            extra.forEach(server.getPlayerList()::remove);
        }
    }
}
