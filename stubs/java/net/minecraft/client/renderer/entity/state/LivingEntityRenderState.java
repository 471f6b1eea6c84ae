// Stand-in for Minecraft's LivingEntityRenderState: body and head rotation, walk and death of a living entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot, deathTime, walkAnimationPos, walkAnimationSpeed;
    public boolean hasRedOverlay;
}
