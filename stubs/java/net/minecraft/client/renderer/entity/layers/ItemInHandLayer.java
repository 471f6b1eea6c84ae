// Stand-in for Minecraft's ItemInHandLayer: moves to each hand holding an item; item models draw nothing here.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S> & ArmedModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack stack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        for (HumanoidArm arm : HumanoidArm.values()) {
            if ((arm == HumanoidArm.RIGHT ? state.rightHandItem : state.leftHandItem).isEmpty()) continue;
            stack.pushPose();
            // Only moves to the hand and back; Minecraft submits the held item's model at that
            // pose.
            getParentModel().translateToHand(state, arm, stack);
            stack.popPose();
        }
    }
}
