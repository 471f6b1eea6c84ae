// Stand-in for Minecraft's EyesLayer: draws the parent model again, full bright, with an eyes render type.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

public abstract class EyesLayer<S extends EntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public EyesLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    public abstract RenderType renderType();

    @Override
    public void submit(PoseStack stack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        collector.order(1).submitModel(getParentModel(), state, stack, renderType(), 0xF00000, OverlayTexture.NO_OVERLAY,
                -1, null, state.outlineColor);
    }
}
