// Stand-in for Minecraft's CreeperPowerLayer: holds the charged-creeper model; the stand-in has no charged creepers to draw.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.monster.creeper.CreeperModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;

public class CreeperPowerLayer extends RenderLayer<CreeperRenderState, CreeperModel> {
    private final CreeperModel model = new CreeperModel(CreeperModel.createBodyLayer().bakeRoot());

    public CreeperPowerLayer(RenderLayerParent<CreeperRenderState, CreeperModel> parent, EntityModelSet models) {
        super(parent);
    }

    protected CreeperModel model() {
        return model;
    }

    /**
     * Draws nothing; Minecraft draws the charged swirl over powered creepers.
     */
    @Override
    public void submit(PoseStack stack, SubmitNodeCollector collector, int light, CreeperRenderState state, float yRot, float xRot) {
    }
}
