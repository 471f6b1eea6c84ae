// Stand-in for Minecraft's ClientLevel: the client's own Level of one dimension (flat default terrain); no feature flags.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }
}
