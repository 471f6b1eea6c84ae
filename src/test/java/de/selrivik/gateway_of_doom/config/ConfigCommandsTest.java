/*
 * Checks that the config file on disk, the live server config and the client copy stay in step
 * across server start, player join, reload, the defaults and portal content commands, and a failed
 * write. Each test keeps the file text before it runs and writes it back afterwards through
 * ConfigFile. The backup count and the loot table results are read before and after an action, so
 * each test proves what that action changed.
 */
package de.selrivik.gateway_of_doom.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.client.screen.PortalContentScreen;
import de.selrivik.gateway_of_doom.diagnostic.GatewayTechnicalRules;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigCommandsTest {
    private String saved;

    @BeforeEach
    void keep() {
        // Keeps the file text so the test's edits can be written back afterwards.
        saved = ConfigFile.text();
    }

    @AfterEach
    void restore() {
        ConfigFile.write(saved);
    }

    private static GatewayConfig live() {
        return GatewayConfig.getInstance();
    }

    /**
     * Counts the files in the config folder that start with the backup prefix; tests compare the
     * count before and after actions.
     */
    private static long backups() throws Exception {
        try (Stream<Path> files = Files.list(Path.of("config"))) {
            return files.filter(p -> p.getFileName().toString().startsWith("gateway_of_doom.backup-")).count();
        }
    }

    @Test
    void serverStartReadsTheFileReloadsLootDropsInvalidEquipmentAndSaves() throws Exception {
        // Picks a built-in loot table that no profile's chest rules already match, so any chest
        // drop from it can only come from the edit below.
        var table = BuiltInLootTables.all().stream().filter(key -> live().getProfiles().values().stream().noneMatch(p ->
                GatewayTechnicalRules.chestProfileMatches(p, key.identifier().toString()))).findFirst().orElseThrow();
        JsonObject root = ConfigFile.json();
        root.addProperty("openingTicks", 123);
        JsonObject easy = root.getAsJsonObject("profiles").getAsJsonObject("easy");
        easy.addProperty("chestDropsEnabled", true);
        easy.addProperty("chestDropChance", 1.0);
        JsonArray tables = new JsonArray();
        tables.add(table.identifier().toString());
        easy.add("chestLootTables", tables);
        // The first mob of easy's first wave gets an equipment rule with boots in the head slot,
        // which the restart is expected to remove.
        JsonObject mob = easy.getAsJsonArray("waves").get(0).getAsJsonObject().getAsJsonArray("mobs").get(0).getAsJsonObject();
        mob.getAsJsonObject("settings").getAsJsonArray("equipment").add(JsonParser.parseString(
                "{\"mobType\":\"" + mob.get("type").getAsString() + "\",\"itemType\":\"minecraft:iron_boots\",\"slot\":\"head\"}"));
        Files.writeString(ConfigFile.PATH, root.toString());
        // Before the restart the table still yields nothing, so the edited file has not been read
        // yet.
        assertTrue(TestHost.host().server.getLootTable(table).getRandomItems(RandomSource.create()).isEmpty());

        // After the restart the file's openingTicks is live, the table yields one item because the
        // chance is 1.0, and the rewritten file no longer holds the boots rule.
        MinecraftServer server = TestHost.restart().server;
        assertEquals(123, live().getOpeningTicks());
        assertEquals(1, server.getLootTable(table).getRandomItems(RandomSource.create()).size());
        assertTrue(live().getProfile("easy").getWaves().getFirst().getMobs().getFirst().getSettings().getEquipment().isEmpty());
        assertFalse(ConfigFile.text().contains("iron_boots"));
        assertTrue(ConfigFile.text().contains("\"openingTicks\": 123"));
    }

    @Test
    void joiningGetsTheSnapshotAGamemasterTheDefaultsNoticeAndLaterTheContentChoice() {
        MinecraftServer server = TestHost.host().server;
        TestHost.tick(61);
        Minecraft.getInstance().gui.setScreen(null);
        // After the disconnect event the client instance is the live object itself, so a snapshot
        // sent on join can be told apart by identity.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(Minecraft.getInstance().getConnection(), Minecraft.getInstance());
        assertSame(live(), GatewayConfig.getClientInstance());
        ServerPlayer admin = new ServerPlayer(server, server.overworld(), "CfgAdmin");
        // Only the admin has permission level 2; the notice appearing once in what both joins were
        // told shows the guest gets none.
        admin.setPermissionLevel(2);
        ServerPlayer guest = new ServerPlayer(server, server.overworld(), "CfgGuest");
        try {
            String told = TestHost.captured(() -> {
                server.getPlayerList().placeNewPlayer(admin);
                server.getPlayerList().placeNewPlayer(guest);
            });
            assertNotSame(live(), GatewayConfig.getClientInstance());
            assertFalse(live().isStaleEdit(GatewayConfig.getClientInstance().exportToJson()));
            assertEquals(1, told.lines().filter("doom.defaults.update_notice"::equals).count(), told);
            // The content choice screen is not open after 58 more ticks but is after 2 further
            // ticks.
            TestHost.tick(58);
            assertNull(Minecraft.getInstance().gui.screen());
            TestHost.tick(2);
            assertInstanceOf(PortalContentScreen.class, Minecraft.getInstance().gui.screen());
        } finally {
            Minecraft.getInstance().gui.setScreen(null);
            server.getPlayerList().remove(admin);
            server.getPlayerList().remove(guest);
        }
    }

    @Test
    void reloadTakesTheEditedFileAndANewProfileCanBeGiven() {
        JsonObject root = ConfigFile.json();
        JsonObject profiles = root.getAsJsonObject("profiles");
        // cfg_extra is a deep copy of easy, so it is a complete profile under a new id.
        profiles.add("cfg_extra", profiles.get("easy").deepCopy());
        root.addProperty("leashRangeBlocks", 77);
        assertTrue(ConfigFile.write(root).contains("doom.cmd.reloaded"));
        assertEquals(77, live().getLeashRangeBlocks());
        assertTrue(GatewayConfig.getClientInstance().hasProfile("cfg_extra"));
        ServerPlayer player = TestHost.host().player;
        List<ItemStack> before = stacks(player);
        assertTrue(TestHost.run("/doom eye give cfg_extra 2").contains("doom.cmd.eye.given 2"));
        List<ItemStack> given = stacks(player);
        // Removing the stacks seen before the give leaves only the stack the command added.
        given.removeAll(before);
        assertEquals(1, given.size());
        assertEquals(2, given.getFirst().getCount());
        // Empties the given stack so the eyes do not stay in the inventory.
        given.getFirst().setCount(0);
    }

    private static List<ItemStack> stacks(ServerPlayer player) {
        List<ItemStack> stacks = new java.util.ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (!player.getInventory().getItem(i).isEmpty()) stacks.add(player.getInventory().getItem(i));
        return stacks;
    }

    @Test
    void defaultsActionsAndContentSwitchBackUpApplySaveAndSync() throws Exception {
        long backups = backups();
        // keep applies the defaults and leaves exactly easy, medium and hard, in that order.
        assertTrue(TestHost.run("/doom defaults keep").contains("doom.defaults.applied"));
        assertEquals(List.of("easy", "medium", "hard"), List.copyOf(live().getProfiles().keySet()));
        // After keep, a random player UUID is no longer due for the defaults notice.
        assertFalse(live().shouldNotifyDefaults(java.util.UUID.randomUUID()));
        // add keeps easy and adds the other default profiles; switch then drops easy, and both the
        // client copy and the file follow the live config.
        TestHost.run("/doom defaults add");
        assertTrue(live().hasProfile("easy") && live().hasProfile("crypt_gate") && live().hasProfile("maelstrom_portal"));
        TestHost.run("/doom defaults switch");
        assertFalse(live().hasProfile("easy"));
        assertTrue(live().hasProfile("crypt_gate"));
        assertTrue(GatewayConfig.getClientInstance().hasProfile("crypt_gate") && !GatewayConfig.getClientInstance().hasProfile("easy"));
        assertTrue(ConfigFile.text().contains("golden_rune_gate_the_end"));
        live().addProfile(live().newProfile("cfg_own", "Own", 0x123456));
        // reset removes the hand-added profile and leaves nine profiles.
        TestHost.run("/doom reset");
        assertFalse(live().hasProfile("cfg_own"));
        assertEquals(9, live().getProfiles().size());
        // custom mode marks setup complete, activates necromancer_gate and deactivates crypt_gate;
        // vanilla turns crypt_gate back on.
        assertTrue(TestHost.run("/doom portals custom").contains("doom.content.applied"));
        assertEquals(GatewayConfig.PortalContentMode.CUSTOM, live().getPortalContentMode());
        assertTrue(live().isPortalContentSetupComplete());
        assertTrue(live().isProfileActive(live().getProfile("necromancer_gate")));
        assertFalse(live().isProfileActive(live().getProfile("crypt_gate")));
        TestHost.run("/doom portals vanilla");
        assertTrue(live().isProfileActive(live().getProfile("crypt_gate")));
        // Six backups must appear across the six commands run here.
        assertEquals(backups + 6, backups());
    }

    @Test
    void aFailedWriteRefusesTheActionAndLeavesTheLiveConfig() throws Exception {
        // A non-empty directory is placed at the .tmp path beside the config file; the assertions
        // show the command then reports a save error.
        Path blocker = Path.of("config", "gateway_of_doom.json.tmp");
        Files.createDirectories(blocker.resolve("cfg"));
        try {
            // The refused action changes neither the live config nor the file.
            assertTrue(TestHost.run("/doom defaults add").contains("doom.menu.save_error"));
            assertFalse(live().hasProfile("crypt_gate"));
            assertFalse(ConfigFile.text().contains("crypt_gate"));
        } finally {
            // The child is deleted first, because Files.delete refuses a non-empty directory.
            Files.delete(blocker.resolve("cfg"));
            Files.delete(blocker);
        }
    }
}
