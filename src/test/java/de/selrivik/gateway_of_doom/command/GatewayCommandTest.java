/*
 * Runs /doom commands as the test host's player and checks both the returned text and the world
 * state the command leaves behind. Replies come back as message keys followed by their arguments,
 * so exact strings and patterns can be compared. After each test Eyes.reset clears the inventory,
 * dropped items, thrown eyes and gateways.
 */
package de.selrivik.gateway_of_doom.command;

import static org.junit.jupiter.api.Assertions.*;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.api.GatewayApi;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.item.ModComponents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayCommandTest {
    @AfterEach
    void cleanUp() {
        Eyes.reset();
    }

    @Test
    void eyeGiveFillsTheInventoryDropsWhenFullAndRefusesUnknownProfiles() {
        // strip removes surrounding whitespace from the reply, which is a key followed by
        // space-separated arguments.
        assertEquals("doom.cmd.eye.given 2 item.gateway_of_doom.devil_eye_blue", TestHost.run("/doom eye give easy 2").strip());
        assertEquals(2, Eyes.eyesInInventory("easy"));
        // An upper-case profile name still gives an easy eye; the count going from 2 to 3 shows
        // one eye given with no count argument.
        TestHost.run("/doom key give EASY");
        assertEquals(3, Eyes.eyesInInventory("easy"));
        assertEquals("doom.cmd.eye.not_found nope", TestHost.run("/doom eye give nope").strip());
        // Filling the main inventory with full blackstone stacks leaves no room, so the next give
        // must drop the eyes at the player.
        for (int i = 0; i < 36; i++) Eyes.player().addItem(new ItemStack(Items.BLACKSTONE, 64));
        TestHost.run("/doom eye give medium 3");
        assertEquals(0, Eyes.eyesInInventory("medium"));
        // The dropped entity must hold all three eyes as one stack carrying the medium profile.
        ItemStack dropped = Eyes.droppedItems().getFirst().getItem();
        assertEquals(3, dropped.getCount());
        assertEquals("medium", dropped.get(ModComponents.EYE_DATA).profileId());
    }

    @Test
    void gatewayOpenPlacesOnGroundOrExactlyAndKeepsTheLevelCap() {
        // Without exact, x and z are centred on the block (+0.5) and y lands somewhere from 67 to
        // 69, as the pattern allows.
        assertTrue(TestHost.run("/doom gateway open easy 100 64 0").strip().matches("doom.cmd.gateway.opened easy 100.5 6[789].\\d 0.5"));
        GatewayPortalEntity gateway = Eyes.onlyGateway();
        assertEquals("COMMAND", gateway.getSpawnSource());
        assertEquals(Eyes.player().getUUID(), gateway.getOwnerId());
        assertTrue(gateway.getY() >= 67 && gateway.getY() <= 69);
        // With exact, the coordinates are used as given.
        assertEquals("doom.cmd.gateway.opened easy 150.0 80.0 10.0", TestHost.run("/doom gateway open easy 150 80 10 exact").strip());
        TestHost.run("/doom gateway open easy 200 64 0");
        TestHost.run("/doom gateway open easy 250 64 0");
        // After four gateways the fifth is refused with portal_limit_reached; force bypasses the
        // cap, but an unknown profile fails even with force, leaving five gateways.
        assertEquals("doom.cmd.gateway.open_failed doom.spawn.failure.portal_limit_reached", TestHost.run("/doom gateway open easy 300 64 0").strip());
        assertTrue(TestHost.run("/doom gateway open easy 300 64 0 force").startsWith("doom.cmd.gateway.opened"));
        assertEquals("doom.cmd.gateway.open_failed doom.spawn.failure.profile_not_found", TestHost.run("/doom gateway open nope force").strip());
        assertEquals(5, GatewayApi.activeGateways().size());
    }

    @Test
    void gatewayListAndCloseActOnLiveGateways() {
        assertEquals("doom.cmd.gateway.none", TestHost.run("/doom gateway close nearest").strip());
        TestHost.run("/doom gateway open easy 30 64 0");
        TestHost.run("/doom gateway open easy 400 64 0");
        // The two gateways are told apart by x, one at 30 and one at 400.
        GatewayPortalEntity near = GatewayApi.activeGateways().stream().filter(g -> g.getX() < 100).findFirst().orElseThrow();
        GatewayPortalEntity far = GatewayApi.activeGateways().stream().filter(g -> g.getX() > 100).findFirst().orElseThrow();
        String list = TestHost.run("/doom gateway list");
        assertTrue(list.startsWith("doom.cmd.gateway.list 2"));
        assertTrue(list.contains("doom.cmd.gateway.list_entry " + far.getUUID() + " easy 400 "));
        assertTrue(list.contains(" minecraft:overworld"));
        // Closing nearest removes the gateway at x 30.
        assertEquals("doom.cmd.gateway.closed " + near.getUUID(), TestHost.run("/doom gateway close nearest").strip());
        assertTrue(near.isRemoved());
        // An already closed UUID reports not_found, as does text that is not a UUID.
        assertEquals("doom.cmd.gateway.not_found " + near.getUUID(), TestHost.run("/doom gateway close " + near.getUUID()).strip());
        assertEquals("doom.cmd.gateway.not_found xyz", TestHost.run("/doom gateway close xyz").strip());
        assertEquals("doom.cmd.gateway.closed " + far.getUUID(), TestHost.run("/doom gateway close " + far.getUUID()).strip());
        assertTrue(GatewayApi.activeGateways().isEmpty());
    }

    @Test
    void cleanupRemovesGatewaysAndTaggedMobsOnly() {
        assertEquals("doom.cmd.cleanup.none_at_all", TestHost.run("/doom cleanup").strip());
        Zombie tagged = spawnZombie(true), plain = spawnZombie(false);
        // Only mobs with the gateway_of_doom_mob tag are removed; the plain zombie survives.
        assertEquals("doom.cmd.cleanup.mobs_removed 1", TestHost.run("/doom cleanup mobs").strip());
        assertTrue(tagged.isRemoved());
        assertFalse(plain.isRemoved());
        assertEquals("doom.cmd.cleanup.no_mobs", TestHost.run("/doom cleanup mobs").strip());
        TestHost.run("/doom gateway open easy 60 64 0");
        spawnZombie(true);
        // With one gateway and one tagged mob present, the full cleanup reports one of each.
        assertEquals("doom.cmd.cleanup.all_removed 1 1", TestHost.run("/doom cleanup").strip());
        assertTrue(GatewayApi.activeGateways().isEmpty());
        // The plain zombie is discarded by hand, because neither cleanup nor Eyes.reset removes
        // untagged mobs.
        plain.discard();
    }

    /**
     * Spawns a zombie at 20, 64, 20 in the player's level; the tag is what the cleanup commands
     * match.
     */
    private static Zombie spawnZombie(boolean tagged) {
        Zombie zombie = EntityTypes.ZOMBIE.create(Eyes.player().level(), EntitySpawnReason.COMMAND);
        zombie.setPos(20, 64, 20);
        if (tagged) zombie.addTag("gateway_of_doom_mob");
        Eyes.player().level().addFreshEntity(zombie);
        return zombie;
    }
}
