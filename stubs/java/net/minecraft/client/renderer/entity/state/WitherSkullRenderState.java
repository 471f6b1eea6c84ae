// Stand-in for Minecraft's WitherSkullRenderState: the skull model's yaw and pitch.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.object.skull.SkullModel;

public class WitherSkullRenderState extends EntityRenderState {
    public final SkullModel.State modelState = new SkullModel.State();
}
