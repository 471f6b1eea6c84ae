// Stand-in for Minecraft's PhantomRenderState: the living-entity state of a phantom.
package net.minecraft.client.renderer.entity.state;

public class PhantomRenderState extends LivingEntityRenderState {
}
