/*
 * Drives automatic gateway rules through the config file: each test writes rules into the
 * automaticGateways section, which triggers a reload, then ticks or walks the player and counts
 * open gateways whose source id is "automatic:" plus the rule id. setUp saves the config text and
 * moves the player to x 6200, away from other tests' areas. tearDown removes any second player,
 * runs /doom cleanup, writes the saved text back and restores the player's position and health, so
 * gateways, rules and damage do not carry into later tests.
 */
package de.selrivik.gateway_of_doom.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.config.ConfigFile;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutomaticGatewayTest {
    private String saved;
    private ServerPlayer second;

    @BeforeEach
    void setUp() {
        saved = ConfigFile.text();
        TestHost.host().player.setPos(6200, 64, 0);
        TestHost.tick(1);
    }

    @AfterEach
    void tearDown() {
        if (second != null) TestHost.host().server.getPlayerList().remove(second);
        TestHost.run("/doom cleanup");
        ConfigFile.write(saved);
        TestHost.host().player.setPos(0, 64, 0);
        TestHost.host().player.setHealth(TestHost.host().player.getMaxHealth());
    }

    /**
     * Every rule uses the easy profile, a fixed 60 second interval (1200 ticks at 20 ticks a
     * second), a fixed 40 block exploration distance and a spawn distance of 10 to 14 blocks;
     * chance is the roll percentage, and the tests expect plain TIMER and EXPLORATION rules to
     * open even at 0.
     */
    private static JsonObject rule(String id, String mode, String scope, int chance) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        rule.addProperty("profile", "easy");
        rule.addProperty("triggerMode", mode);
        rule.addProperty("eventScope", scope);
        rule.addProperty("minIntervalSeconds", 60);
        rule.addProperty("maxIntervalSeconds", 60);
        rule.addProperty("minExplorationDistanceBlocks", 40);
        rule.addProperty("maxExplorationDistanceBlocks", 40);
        rule.addProperty("minDistanceBlocks", 10);
        rule.addProperty("maxDistanceBlocks", 14);
        rule.addProperty("triggerChancePercent", chance);
        return rule;
    }

    /**
     * Switches off the nearby gateway limit so gateways from several rules close together do not
     * block one another, replaces the whole automaticGateways section, and requires the write to
     * report a reload.
     */
    private static void useRules(boolean enabled, JsonObject... rules) {
        JsonObject root = ConfigFile.json();
        root.addProperty("nearbyGatewayLimitEnabled", false);
        JsonObject automatic = new JsonObject();
        automatic.addProperty("enabled", enabled);
        JsonArray list = new JsonArray();
        for (JsonObject rule : rules) list.add(rule);
        automatic.add("rules", list);
        root.add("automaticGateways", automatic);
        assertTrue(ConfigFile.write(root).contains("doom.cmd.reloaded"));
    }

    private static List<GatewayPortalEntity> opened(String ruleId) {
        return GatewayApi.activeGatewaysBySourceId("automatic:" + ruleId);
    }

    /**
     * Each step moves the player 4 blocks along x and ticks once, so 10 steps cover the 40 block
     * exploration distance.
     */
    private static void walk(int ticks) {
        ServerPlayer player = TestHost.host().player;
        for (int i = 0; i < ticks; i++) {
            player.setPos(player.getX() + 4, player.getY(), player.getZ());
            TestHost.tick(1);
        }
    }

    @Test
    void timerRuleOpensNearThePlayerWhenItsIntervalEndsAndKeepsMaxActive() {
        useRules(true, rule("cfg_timer", "TIMER", "PLAYER", 100));
        // With the tick from setUp, 1191 ticks are short of the 1200 tick interval; the next 20
        // cross it.
        TestHost.tick(1190);
        assertTrue(opened("cfg_timer").isEmpty());
        String told = TestHost.tick(20);
        assertEquals(1, opened("cfg_timer").size());
        GatewayPortalEntity portal = opened("cfg_timer").getFirst();
        ServerPlayer player = TestHost.host().player;
        assertEquals("AUTOMATIC", portal.getSpawnSource());
        assertEquals(player.getUUID(), portal.getOwnerId());
        double distance = Math.hypot(portal.getX() - player.getX(), portal.getZ() - player.getZ());
        // The accepted band of 5 to 20 blocks is wider than the rule's 10 to 14.
        assertTrue(distance >= 5 && distance <= 20, "distance " + distance);
        assertTrue(told.contains("doom.automatic.opened"), told);
        // 1250 more ticks pass another full interval; the count staying at 1 shows the rule opens
        // no second gateway while its first is still active.
        for (int i = 0; i < 1250; i++) {
            player.setHealth(player.getMaxHealth()); // the wave mobs attack meanwhile; the player must not die
            TestHost.tick(1);
        }
        assertEquals(1, opened("cfg_timer").size());
    }

    @Test
    void explorationAndChanceRulesFollowTheirTriggers() {
        useRules(true, rule("cfg_walk", "EXPLORATION", "PLAYER", 0), rule("cfg_walk0", "EXPLORATION_CHANCE", "PLAYER", 0),
                rule("cfg_roll100", "TIMER_CHANCE", "PLAYER", 100), rule("cfg_roll0", "TIMER_CHANCE", "PLAYER", 0));
        // 9 steps are 36 blocks, below 40, so nothing opens; 3 more reach 48 and open cfg_walk.
        walk(9);
        assertTrue(opened("cfg_walk").isEmpty());
        walk(3);
        assertEquals(1, opened("cfg_walk").size());
        // 40 more steps, 160 blocks, still open nothing for the EXPLORATION_CHANCE rule at 0
        // percent.
        walk(40);
        assertTrue(opened("cfg_walk0").isEmpty());
        // 52 walking ticks plus 1160 make 1212 ticks since the reload, past 1200, so the 100
        // percent timer roll opens and the 0 percent roll does not.
        TestHost.tick(1160);
        assertEquals(1, opened("cfg_roll100").size());
        assertTrue(opened("cfg_roll0").isEmpty());
    }

    @Test
    void playerScopeCountsPerPlayerServerScopeOnceAndRefusalsOpenNothing() {
        var server = TestHost.host().server;
        // The second player stands 250 blocks along x and 300 along z from the first, so the
        // PLAYER scope opens one gateway near each, 2 in all, while SERVER scope opens one in
        // total.
        second = new ServerPlayer(server, server.overworld(), "CfgSecond");
        server.getPlayerList().placeNewPlayer(second);
        second.setPos(6450, 64, 300);
        // minPlayers 3 cannot be met with two players online, and the rule with enabled false
        // never fires, so neither opens.
        JsonObject minPlayers = rule("cfg_three", "TIMER", "SERVER", 0);
        minPlayers.addProperty("minPlayers", 3);
        JsonObject disabled = rule("cfg_off", "TIMER", "SERVER", 0);
        disabled.addProperty("enabled", false);
        useRules(true, rule("cfg_each", "TIMER", "PLAYER", 0), rule("cfg_once", "TIMER", "SERVER", 0), minPlayers, disabled);
        TestHost.tick(1210);
        assertEquals(2, opened("cfg_each").size());
        assertEquals(1, opened("cfg_once").size());
        assertTrue(opened("cfg_three").isEmpty());
        assertTrue(opened("cfg_off").isEmpty());
    }

    @Test
    void switchOffOpensNothingAndReloadTakesChangedRules() {
        JsonObject slow = rule("cfg_reload", "TIMER", "SERVER", 0);
        // With the whole section switched off, the rule opens nothing even 1210 ticks in.
        useRules(false, slow);
        TestHost.tick(1210);
        assertTrue(opened("cfg_reload").isEmpty());
        // The same JsonObject is changed to a 120 second interval and written again with the
        // section on.
        slow.addProperty("minIntervalSeconds", 120);
        slow.addProperty("maxIntervalSeconds", 120);
        useRules(true, slow);
        TestHost.tick(600);
        // After 600 ticks under the 120 second rule, the 60 second rule replaces it; 600 plus 1190
        // would already pass 1200, so nothing opening until the next 20 ticks shows the reload
        // restarts the interval.
        useRules(true, rule("cfg_reload", "TIMER", "SERVER", 0));
        TestHost.tick(1190);
        assertTrue(opened("cfg_reload").isEmpty());
        TestHost.tick(20);
        assertEquals(1, opened("cfg_reload").size());
    }
}
