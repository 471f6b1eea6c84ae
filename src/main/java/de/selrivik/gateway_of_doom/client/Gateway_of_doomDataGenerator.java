/*
 * Hooks into Fabric data generation, and on startup only creates one pack with no providers added
 * to it.
 */
package de.selrivik.gateway_of_doom.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

@Environment(EnvType.CLIENT)
public class Gateway_of_doomDataGenerator implements DataGeneratorEntrypoint {
    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // The returned pack is not kept, so nothing can be registered on it later.
        fabricDataGenerator.createPack();
    }
}
