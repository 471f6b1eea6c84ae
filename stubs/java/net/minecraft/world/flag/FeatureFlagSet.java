// Stand-in for Minecraft's FeatureFlagSet: the enabled features (the stand-in has no feature flags).
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
