/*
 * Draws the stone that a stone golem holds while throwing, placed by the parent model's
 * translateToStone and textured by the golem's variant.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.entity.StoneGolemEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class GolemStoneLayer extends RenderLayer<StoneGolemRenderer.State, StoneGolemModel> {
    /**
     * Indexed by state.variant, so the variant must be 0, 1 or 2.
     */
    private static final Identifier[] TEXTURES = {
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/mossy_cobblestone.png"),
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/blackstone.png"),
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/end_stone.png")
    };
    private final ModelPart stone = StoneGolemModel.stoneCube();

    GolemStoneLayer(StoneGolemRenderer renderer) {
        super(renderer);
    }

    @Override public void submit(PoseStack stack, SubmitNodeCollector collector, int light, StoneGolemRenderer.State state, float yaw, float pitch) {
        // The stone is drawn only for a visible, living golem in the THROW action, and only before
        // actionTick reaches THROW_HIT_TICK.
        if (state.isInvisible || state.deathTick > 0 || state.action != StoneGolemEntity.THROW || state.actionTick >= StoneGolemEntity.THROW_HIT_TICK) return;
        stack.pushPose();
        // The stone is drawn in the pose set by translateToStone, and the push/pop keeps that
        // transform from leaking into later layers.
        getParentModel().translateToStone(stack);
        collector.submitModelPart(stone, stack, RenderTypes.entityCutout(TEXTURES[state.variant]), light, OverlayTexture.NO_OVERLAY, null);
        stack.popPose();
    }
}
