/*
 * Draws the void crystal from the vanilla end crystal texture using three nested,
 * compounding-rotated cubes. extractRenderState copies the interpolated yaw and pitch. submit
 * lifts, spins, flips and shrinks the model, then submits it with a fixed light value and no tint.
 * The model is built by the static crystal(), which does not depend on a renderer instance, and
 * alignInHand cancels an arm's rotation.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.selrivik.gateway_of_doom.entity.VoidCrystalEntity;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public final class VoidCrystalRenderer extends EntityRenderer<VoidCrystalEntity, VoidCrystalRenderer.State> {

	public static final class State extends EntityRenderState {

		float yaw;
		float pitch;

	}

	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
			"minecraft",
			"textures/entity/end_crystal/end_crystal.png");
	private final Model.Simple model;

	public VoidCrystalRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero radius means no ground shadow is drawn.
		shadowRadius = 0f;
		model = new Model.Simple(crystal(), RenderTypes::entityCutout);
	}

	static ModelPart crystal() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition outer = mesh.getRoot().addOrReplaceChild(
				"outer",
				CubeListBuilder.create().texOffs(0, 0).addBox(-4f, -4f, -4f, 8f, 8f, 8f),
				PartPose.rotation(0.61548f, 0.7854f, 0.0f));
		// Each cube is a child of the previous one with the same rotation, so the rotations
		// compound down the chain.
		PartDefinition inner = outer.addOrReplaceChild(
				"inner",
				CubeListBuilder.create().texOffs(0, 0).addBox(-4f, -4f, -4f, 8f, 8f, 8f),
				PartPose.rotation(0.61548f, 0.7854f, 0.0f));
		inner.addOrReplaceChild(
				"core",
				CubeListBuilder.create().texOffs(32, 0).addBox(-4f, -4f, -4f, 8f, 8f, 8f),
				PartPose.rotation(0.61548f, 0.7854f, 0.0f));
		// The texture is 64×32. The core reads the right half (offset 32,0) and both glass cubes
		// read the left half.
		ModelPart root = LayerDefinition.create(mesh, 64, 32).bakeRoot();
		ModelPart glass = root.getChild("outer").getChild("inner");
		glass.zScale = glass.yScale = glass.xScale = 0.875f;
		ModelPart core = glass.getChild("core");
		// Child scales multiply through the parent, so the core ends up at 0.875 × 0.765625 ≈ 0.67
		// of the outer cube.
		core.zScale = core.yScale = core.xScale = 0.765625f;
		return root;
	}

	/**
	 * Applies the arm's negated angles in X, Y, Z order. This is the reverse of a part's Z-Y-X
	 * rotation, so it cancels the arm's orientation.
	 */
	static void alignInHand(PoseStack pose, ModelPart arm) {
		pose.rotate(Axis.XP.rotation(-arm.xRot));
		pose.rotate(Axis.YP.rotation(-arm.yRot));
		pose.rotate(Axis.ZP.rotation(-arm.zRot));
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(VoidCrystalEntity crystal, State state, float partialTick) {
		super.extractRenderState(crystal, state, partialTick);
		state.yaw = crystal.getYRot(partialTick);
		state.pitch = crystal.getXRot(partialTick);
	}

	@Override
	public void submit(
			State state,
			PoseStack pose,
			SubmitNodeCollector submitNodeCollector,
			CameraRenderState cameraRenderState) {
		// The push/pop pair keeps these transforms out of super.submit.
		pose.pushPose();
		pose.translate(0.0, 0.25, 0.0);
		// Spins 8 degrees per tick, a full turn every 45 ticks, on top of the entity yaw.
		pose.rotate(Axis.YP.rotationDegrees(180f + state.yaw + state.ageInTicks * 8f));
		pose.rotate(Axis.XP.rotationDegrees(state.pitch));
		// Negating both x and y is a 180° turn about Z rather than a mirror, so face winding is
		// kept while the model shrinks to 0.6.
		pose.scale(-0.6f, -0.6f, 0.6f);
		// A colour of -1 is opaque white, which leaves the texture untinted.
		submitNodeCollector.submitModel(
				model,
				Unit.INSTANCE,
				pose,
				RenderTypes.entityCutout(TEXTURE),
				15728880,
				OverlayTexture.NO_OVERLAY,
				-1,
				null,
				state.outlineColor);
		pose.popPose();
		super.submit(state, pose, submitNodeCollector, cameraRenderState);
	}

}
