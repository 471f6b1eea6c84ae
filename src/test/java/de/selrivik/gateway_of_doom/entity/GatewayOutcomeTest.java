/*
 * Checks the ways a gateway ends without completing: a wave still alive past its time limit, a
 * wave whose mob type cannot spawn, and a portal with no player nearby. Each test builds a
 * one-wave profile with oneWave and opens it through Rig. It then ticks until a state is reached
 * and checks the chat captured by TestHost, the lifecycle entries in Rig.EVENTS, mob removal,
 * effects and the eye count. cleanup removes weakness, restores survival mode and runs Rig.cleanup
 * so no test inherits a debuff or creative mode.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import de.selrivik.gateway_of_doom.item.ModItems;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayOutcomeTest {
    /**
     * Edits the "easy" snapshot to one wave holding a single mob of the given type, with the boss
     * disabled; seconds becomes timeLimitSeconds, so oneWave("minecraft:zombie", 2) gives a
     * two-second zombie wave.
     */
    static String oneWave(String mob, int seconds) {
        return Rig.snapshot(p -> {
            p.add("waves", JsonParser.parseString("[{\"timeLimitSeconds\":" + seconds + ",\"mobs\":[{\"type\":\"" + mob + "\",\"count\":1}]}]"));
            p.getAsJsonObject("boss").addProperty("enabled", false);
        });
    }

    /**
     * Sums the stack counts of ModItems.DEVIL_EYE_BLUE over the first 36 inventory slots; any
     * other item counts as 0.
     */
    static int eyes() {
        return IntStream.range(0, 36).map(i -> Rig.player().getInventory().getItem(i).is(ModItems.DEVIL_EYE_BLUE) ? Rig.player().getInventory().getItem(i).getCount() : 0).sum();
    }

    @AfterEach
    void cleanup() {
        Rig.player().removeEffect(MobEffects.WEAKNESS);
        Rig.player().setGameMode(GameType.SURVIVAL);
        Rig.cleanup();
    }

    @Test
    void waveLeftAlivePastItsTimeFailsWithDebuffsOnParticipantsOnly() {
        Rig.stand(2100, 10);
        GatewayPortalEntity portal = Rig.open(2100, 0, oneWave("minecraft:zombie", 2), null);
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE, 200);
        List<Mob> mobs = Rig.mobs(portal);
        assertEquals(1, mobs.size());
        // A two-second limit is 40 ticks, so the 60-tick wait leaves a margin for the failure to
        // land.
        String told = TestHost.captured(() -> Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.FAILED, 60));
        assertTrue(told.contains("gateway_of_doom.message.failed"), told);
        // The failure removes the wave mob that was still alive.
        assertTrue(mobs.getFirst().isRemoved());
        assertTrue(Rig.EVENTS.contains(portal.getUUID() + " FAILED"));
        MobEffectInstance weakness = Rig.player().getEffect(MobEffects.WEAKNESS);
        assertNotNull(weakness);
        // Amplifier 0 is the lowest level of weakness.
        assertEquals(0, weakness.getAmplifier());
        Rig.tickUntil(portal::isRemoved, 120);
        // Weakness is cleared here so the later assertNull shows the creative run added none.
        Rig.player().removeEffect(MobEffects.WEAKNESS);

        // In creative mode the player still stands nearby, yet the same failure must leave them
        // without weakness.
        Rig.player().setGameMode(GameType.CREATIVE);
        GatewayPortalEntity watched = Rig.open(2100, 0, oneWave("minecraft:zombie", 1), null);
        Rig.tickUntil(() -> watched.getGatewayState() == GatewayState.FAILED, 200);
        assertNull(Rig.player().getEffect(MobEffects.WEAKNESS));
    }

    @Test
    void waveThatCannotSpawnAbortsAndRefundsTheConsumedKey() {
        Rig.stand(2200, 10);
        UUID owner = Rig.player().getUUID();
        // The mob id resolves to no registered type, so the wave can never spawn; an owner is
        // passed so the refunded key has a recipient.
        GatewayPortalEntity portal = Rig.open(2200, 0, oneWave("gateway_of_doom:missing_mob", 60), owner);
        // Records one blue eye as the key spent to open this portal; it is what the abort hands
        // back.
        portal.recordConsumedKey(new ItemStack(ModItems.DEVIL_EYE_BLUE));
        // The baseline is taken just before the abort, so the refund shows as exactly one more
        // eye.
        int before = eyes();
        String told = TestHost.captured(() -> Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.FAILED, 400));
        assertTrue(told.contains("gateway_of_doom.message.spawn_aborted"), told);
        assertTrue(told.contains("gateway_of_doom.message.key_refunded"), told);
        assertEquals(before + 1, eyes());
        assertTrue(Rig.EVENTS.contains(portal.getUUID() + " FAILED"));
        Rig.tickUntil(portal::isRemoved, 120);
        // Checked again after removal: closing the portal must not refund the key a second time.
        assertEquals(before + 1, eyes());
    }

    @Test
    void portalWithoutPlayersNearbyClosesAfterThirtySeconds() {
        Rig.stand(2300, 10);
        // With a 600-second limit the wave cannot time out during this test.
        GatewayPortalEntity portal = Rig.open(2300, 0, oneWave("minecraft:zombie", 600), null);
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE, 200);
        Mob mob = Rig.mobs(portal).getFirst();
        // At z 60 the player is 60 blocks from the portal, too far to count as nearby.
        Rig.stand(2300, 60);
        // 590 ticks is just short of thirty seconds (600 ticks), so the portal must still be
        // active.
        TestHost.tick(590);
        assertEquals(GatewayState.ACTIVE, portal.getGatewayState());
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.CLOSING, 20);
        assertTrue(mob.isRemoved());
        Rig.tickUntil(portal::isRemoved, 60);
        // Closing for lack of players goes through CLOSING and records no FAILED outcome.
        assertFalse(Rig.EVENTS.contains(portal.getUUID() + " FAILED"));
    }
}
