/*
 * Compares the sounds each SoundPackage plays over a two-wave gateway. run opens the gateway,
 * kills the first wave and then steps through the 400-tick pause one tick at a time. On each tick
 * it notes whether the wave-charge sound was among the sounds newly added to played, the client
 * sound manager's record. The test saves the configured package first and cleanup puts it back.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.config.GatewayConfig.SoundPackage;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import de.selrivik.gateway_of_doom.sound.ModSounds;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewaySoundTest {
    /**
     * The package configured before the test, restored in cleanup.
     */
    private SoundPackage saved;
    /**
     * The sound manager's own list, cleared at the start of each run.
     */
    private List<SoundEvent> played;

    @AfterEach
    void cleanup() {
        GatewayConfig.getInstance().setSoundPackage(saved);
        Rig.cleanup();
    }

    /** Runs a two-wave gateway (400-tick pause) through the pause; returns the ticks before wave 2 of each heartbeat. */
    private List<Integer> run(SoundPackage pack) {
        GatewayConfig.getInstance().setSoundPackage(pack);
        Rig.stand(2450, 10);
        played = Minecraft.getInstance().getSoundManager().played;
        played.clear();
        String wave = "{\"timeLimitSeconds\":600,\"mobs\":[{\"type\":\"minecraft:zombie\",\"count\":1}]}";
        GatewayPortalEntity portal = Rig.open(2450, 0, Rig.snapshot(p -> {
            p.add("waves", JsonParser.parseString("[" + wave + "," + wave + "]"));
            p.addProperty("wavePauseTicks", 400);
            p.getAsJsonObject("boss").addProperty("enabled", false);
        }), null);
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE, 300);
        Rig.mobs(portal).forEach(Rig::kill);
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.BETWEEN_WAVES, 40);
        List<Integer> beats = new ArrayList<>();
        int t = 0;
        // Runs one tick at a time until the state leaves BETWEEN_WAVES; t counts the ticks run and
        // ends one past the last.
        for (; portal.getGatewayState() == GatewayState.BETWEEN_WAVES; t++) {
            int before = played.size();
            TestHost.tick(1);
            // Only the sounds added during this single tick are searched for the charge sound.
            if (played.subList(before, played.size()).contains(ModSounds.portalWaveCharge())) beats.add(t);
        }
        // The wave starts on tick t - 1, and each beat becomes its distance from there; with
        // waveTick 399, a beat on tick 99 is reported as 300.
        int waveTick = t - 1;
        return beats.stream().map(b -> waveTick - b).toList();
    }

    @Test
    void soundPackagesPlayTheirOwnSoundsAndImmersiveBeatsBeforeTheWave() {
        TestHost.host();
        saved = GatewayConfig.getInstance().getSoundPackage();
        // MUTED records no sound at all.
        run(SoundPackage.MUTED);
        assertEquals(List.of(), played);
        // CLASSIC plays no charge beats during the pause, only its own five sounds across the run.
        assertEquals(List.of(), run(SoundPackage.CLASSIC));
        assertEquals(List.of(SoundEvents.GENERIC_EXPLODE.value(), SoundEvents.TOTEM_USE, SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundEvents.PLAYER_LEVELUP, SoundEvents.EVOKER_PREPARE_SUMMON), played);
        // IMMERSIVE beats come closer as the wave nears: gaps of 30, 30, 30, then 26, 26, 26, then
        // 24, 22, 20, 18, 17 and 16 ticks.
        assertEquals(List.of(300, 270, 240, 210, 184, 158, 132, 108, 86, 66, 48, 31, 15), run(SoundPackage.IMMERSIVE));
        SoundEvent charge = ModSounds.portalWaveCharge(), burst = ModSounds.portalWaveBurst();
        // The first seven sounds are the open sounds, three charges, a burst and the level-up; the
        // run ends on the burst of wave 2.
        assertEquals(List.of(SoundEvents.GENERIC_EXPLODE.value(), ModSounds.portalOpen(), charge, charge, charge, burst, SoundEvents.PLAYER_LEVELUP),
                played.subList(0, 7));
        assertEquals(burst, played.getLast());
    }
}
