// Stand-in for Minecraft's ZombieRenderState: the living-entity state of a zombie.
package net.minecraft.client.renderer.entity.state;

public class ZombieRenderState extends LivingEntityRenderState {
}
