/*
 * Starts the shared test host and checks start-up results: the config file was written, a new
 * zombie carries the mixin accessor, and the gateway list command reports zero gateways.
 */
package de.selrivik.gateway_of_doom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.mixin.MobEntityGoalsAccessor;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startRunsTheEntrypointsAppliesTheMixinsAndAnswersCommands() {
        TestHost.host();
        assertTrue(Files.exists(Path.of("config", "gateway_of_doom.json")));
        Zombie zombie = EntityTypes.ZOMBIE.create(TestHost.host().server.overworld(), EntitySpawnReason.COMMAND);
        // The cast to Object lets instanceof compile; it holds only if the mixin was applied.
        assertTrue(((Object) zombie) instanceof MobEntityGoalsAccessor);
        assertEquals("doom.cmd.gateway.list 0", TestHost.run("/doom gateway list").strip());
    }
}
