/*
 * Draws the ghast-head entity as a single 16-pixel cube with the vanilla ghast texture, turned by
 * the entity's interpolated yaw and pitch. extractRenderState copies those angles into State, and
 * submit builds the pose from them. head and alignInHand are package-level helpers that other code
 * can use to draw the same cube held in a hand.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.selrivik.gateway_of_doom.entity.GhastHeadEntity;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public final class GhastHeadRenderer extends EntityRenderer<GhastHeadEntity, GhastHeadRenderer.State> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/ghast/ghast.png");
    private final Model.Simple model;

    public static final class State extends EntityRenderState {
        float yaw;
        float pitch;
    }

    public GhastHeadRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
        model = new Model.Simple(head(), RenderTypes::entityCutout);
    }

    /**
     * The cube spans -8 to 8 on each axis, a 16-pixel cube on a 64x32 texture.
     */
    static ModelPart head() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-8, -8, -8, 16, 16, 16), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32).bakeRoot();
    }

    /**
     * A ModelPart rotates in Z-Y-X order, so applying the negated X, then Y, then Z angles cancels
     * the arm's rotation and leaves the head unrotated by the arm.
     */
    static void alignInHand(PoseStack stack, ModelPart arm) {
        stack.rotate(Axis.XP.rotation(-arm.xRot));
        stack.rotate(Axis.YP.rotation(-arm.yRot));
        stack.rotate(Axis.ZP.rotation(-arm.zRot));
    }

    @Override public State createRenderState() {
        return new State();
    }

    @Override public void extractRenderState(GhastHeadEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.yaw = entity.getYRot(partial);
        state.pitch = entity.getXRot(partial);
    }

    @Override public void submit(State state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
        stack.pushPose();
        // A 16-pixel cube is one block, so scaling by 0.4 makes it 0.4 blocks wide. Lifting by
        // 0.2, half of that, puts the cube's bottom at the entity origin. The negative X and Y
        // scale flips the y-down model space upright.
        stack.translate(0, 0.2, 0);
        stack.rotate(Axis.YP.rotationDegrees(180 + state.yaw));
        stack.rotate(Axis.XP.rotationDegrees(state.pitch));
        stack.scale(-0.4f, -0.4f, 0.4f);
        // A tint of -1 leaves the texture colours unchanged.
        collector.submitModel(model, Unit.INSTANCE, stack, RenderTypes.entityCutout(TEXTURE), state.lightCoords, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
        stack.popPose();
        super.submit(state, stack, collector, camera);
    }
}
