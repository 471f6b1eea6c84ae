// Stand-in for Minecraft's Fluid: a fluid kind.
package net.minecraft.world.level.material;

public class Fluid {
}
