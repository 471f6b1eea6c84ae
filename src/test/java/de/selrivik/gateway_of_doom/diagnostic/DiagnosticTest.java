/*
 * Drives the diagnostic test command end to end on the running test host. It clears gateways,
 * readies the player, and shows that the command starts nothing before the config flag is set. It
 * then turns the flag on through the file and reload, waits for the run to end, and reads the
 * single new JSON report. Failed checks outside a known set of resource checks fail the test, and
 * four named categories must appear. The stop and status subcommands come last, and the finally
 * block restores the config, cleans up and heals the player.
 */
package de.selrivik.gateway_of_doom.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.config.ConfigFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class DiagnosticTest {
    /** Checks of resource files that no job reads (textures, sounds, translations, recipes, ...). */
    private static final Set<String> UNSHIPPED = Set.of("resources:sound_package", "resources:portal_and_eye_assets",
            "resources:wards_recipes_loot_locales");

    /**
     * Returns an empty list while the report folder does not exist. The listing is sorted and its
     * stream closed, so it can be compared before and after a run.
     */
    private static List<Path> reports() throws Exception {
        Path dir = Path.of("world", "gateway_of_doom_diagnostics");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    @Test
    void technicalTestIsGatedRunsItsScenariosAndWritesItsReport() throws Exception {
        MinecraftServer server = TestHost.host().server;
        String saved = ConfigFile.text();
        // The automatic scenario opens 12 blocks from the player: no gateway may be left near it.
        TestHost.run("/doom cleanup");
        // Waits up to 200 single ticks for every active gateway to be gone.
        for (int i = 0; i < 200 && !GatewayApi.activeGateways().isEmpty(); i++) TestHost.tick(1);
        assertEquals(List.of(), GatewayApi.activeGateways());
        ServerPlayer player = TestHost.host().player;
        // A fixed position, survival mode and full health give every run the same start.
        player.teleportTo(server.overworld(), 0.5, 64, 0.5);
        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth());
        try {
            // Sent while the flag is not yet in the file: no test may be left running.
            TestHost.run("/doom test");
            assertFalse(GatewayDiagnosticTest.isRunning(server));
            JsonObject root = ConfigFile.json();
            root.addProperty("diagnosticTestCommandsEnabled", true);
            ConfigFile.write(root);
            // Reports that existed before the run are remembered, so that only the new one is
            // read.
            List<Path> before = reports();
            assertTrue(TestHost.run("/doom test").contains("Phase 1/3"));
            assertTrue(TestHost.run("/gateway test status").contains("Gateway-Test: "));
            // Waits up to 700 steps of 20 ticks, 14000 ticks in all, for the run to end.
            for (int i = 0; i < 700 && GatewayDiagnosticTest.isRunning(server); i++) TestHost.tick(20);
            assertFalse(GatewayDiagnosticTest.isRunning(server));
            List<Path> written = new ArrayList<>(reports());
            written.removeAll(before);
            assertEquals(1, written.size());
            JsonObject report = JsonParser.parseString(Files.readString(written.getFirst())).getAsJsonObject();
            List<String> failed = new ArrayList<>();
            Set<String> categories = new java.util.HashSet<>();
            for (JsonElement e : report.getAsJsonArray("checks")) {
                JsonObject check = e.getAsJsonObject();
                // Checks are keyed as category:check, the same form used by the entries of
                // UNSHIPPED.
                String key = check.get("category").getAsString() + ":" + check.get("check").getAsString();
                categories.add(check.get("category").getAsString());
                if (check.get("status").getAsString().equals("FAIL") && !UNSHIPPED.contains(key))
                    failed.add(key + " expected " + check.get("expected") + " actual " + check.get("actual"));
            }
            assertEquals(List.of(), failed);
            assertTrue(categories.containsAll(Set.of("automation", "runtime.fixed_immersive", "runtime.random_classic", "runtime.failure_muted")), categories.toString());
            assertFalse(report.get("aborted").getAsBoolean());

            // The /gateway test form starts a run too, and /doom test stop ends it at once;
            // replies are matched on their raw key text.
            TestHost.run("/gateway test");
            assertTrue(GatewayDiagnosticTest.isRunning(server));
            assertTrue(TestHost.run("/doom test stop").contains("doom.test.stopped"));
            assertFalse(GatewayDiagnosticTest.isRunning(server));
            assertTrue(TestHost.run("/doom test status").contains("doom.test.not_running"));
        } finally {
            // Writing the saved text also reloads it, which turns the flag back to what the file
            // held.
            ConfigFile.write(saved);
            TestHost.run("/doom cleanup");
            player.setHealth(player.getMaxHealth());
        }
    }
}
