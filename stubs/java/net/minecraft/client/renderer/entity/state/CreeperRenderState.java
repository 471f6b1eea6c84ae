// Stand-in for Minecraft's CreeperRenderState: the living-entity state of a creeper.
package net.minecraft.client.renderer.entity.state;

public class CreeperRenderState extends LivingEntityRenderState {
}
