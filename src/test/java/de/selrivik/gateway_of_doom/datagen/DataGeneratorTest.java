/*
 * Runs data generation through the test host and expects exactly one entry, the pack the
 * entrypoint creates.
 */
package de.selrivik.gateway_of_doom.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fabricmc.loader.impl.StandInHost;
import org.junit.jupiter.api.Test;

class DataGeneratorTest {
    @Test
    void datagenRunCallsTheEntrypointWhichCreatesItsPack() throws Exception {
        assertEquals(1, StandInHost.runDatagen().size());
    }
}
