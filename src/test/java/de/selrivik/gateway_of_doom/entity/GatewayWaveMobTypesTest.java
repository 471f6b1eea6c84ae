/*
 * Puts one of every non-MISC entity type in the gateway_of_doom namespace into a single wave. It
 * then checks that the set of tracked mob types equals the set of registered types, so each type
 * can spawn through a wave.
 */
package de.selrivik.gateway_of_doom.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity.GatewayState;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.MobCategory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GatewayWaveMobTypesTest {
    @AfterEach
    void cleanup() {
        Rig.cleanup();
    }

    @Test
    void everyMobTypeOfTheModSpawnsThroughAGatewayWave() {
        Rig.stand(2300, 10);
        // MISC-category types are left out, and the ids are sorted into strings such as
        // "gateway_of_doom:azure_ronin".
        List<String> types = BuiltInRegistries.ENTITY_TYPE.stream().filter(t -> t.getCategory() != MobCategory.MISC)
                .map(t -> BuiltInRegistries.ENTITY_TYPE.getKey(t)).filter(id -> id.getNamespace().equals("gateway_of_doom"))
                .map(Object::toString).sorted().toList();
        // The count is fixed, so adding or removing a mod mob type makes this assertion fail until
        // it is updated.
        assertEquals(24, types.size());
        GatewayPortalEntity portal = Rig.open(2300, 0, Rig.snapshot(p -> {
            JsonArray mobs = new JsonArray();
            for (String type : types) {
                JsonObject mob = new JsonObject();
                mob.addProperty("type", type);
                mob.addProperty("count", 1);
                mobs.add(mob);
            }
            JsonObject wave = new JsonObject();
            wave.addProperty("timeLimitSeconds", 600);
            wave.add("mobs", mobs);
            JsonArray waves = new JsonArray();
            waves.add(wave);
            p.add("waves", waves);
            p.getAsJsonObject("boss").addProperty("enabled", false);
        }), null);
        // Waits until all 24 mobs are tracked, allowing twice the usual 200 ticks.
        Rig.tickUntil(() -> portal.getGatewayState() == GatewayState.ACTIVE && portal.trackedMobIds().size() == types.size(), 400);
        // Compared as sets, so spawn order does not matter.
        assertEquals(new TreeSet<>(types), new TreeSet<>(Rig.mobs(portal).stream()
                .map(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString()).toList()));
    }
}
