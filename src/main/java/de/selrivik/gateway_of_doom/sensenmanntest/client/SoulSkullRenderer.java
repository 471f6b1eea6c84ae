/*
 * Renders the soul skull entity as an enlarged, tinted skeleton head with a second layer of two
 * thin eye plates drawn on top. extractRenderState copies the interpolated yaw and pitch into the
 * shared model state. submit flips and scales the pose, submits the head with a cutout type and
 * then the eyes with the eyes type at order 1, and restores the pose before calling super. Both
 * models read the same model state, so the eyes turn with the head.
 */
package de.selrivik.gateway_of_doom.sensenmanntest.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.sensenmanntest.SoulSkullEntity;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.object.skull.SkullModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.WitherSkullRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class SoulSkullRenderer
	extends EntityRenderer<SoulSkullEntity, WitherSkullRenderState> {
	private static final Identifier TEXTURE = Identifier.withDefaultNamespace(
		"textures/entity/skeleton/skeleton.png"
	);
	
	private final SkullModel model;

	
	/**
	 * Head cube of 8x8x8 pixels plus a 0.02-pixel-thin plate at its base (y about 0), which closes
	 * the underside of the skull.
	 */
	private static SkullModel closedSkull() {
		MeshDefinition mesh = new MeshDefinition();
		mesh
			.getRoot()
			.addOrReplaceChild(
				"head",
				CubeListBuilder
					.create()
					.texOffs(0, 0)
					.addBox(-4, -8, -4, 8, 8, 8)
					.texOffs(-8, 0)
					.addBox(-4, -0.01f, -4, 8, 0.02f, 8),
				PartPose.ZERO
			);
		return new SkullModel(LayerDefinition.create(mesh, 64, 32).bakeRoot());
	}
	
	private final SkullModel eyes;
	private static final Identifier EYE_TEXTURE =
		Identifier.withDefaultNamespace("textures/block/white_concrete.png");
	
	public SoulSkullRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.model = closedSkull();
		
		// Two 1.5x1.1 plates at z -4.03, just in front of the head's front face at z -4 so they
		// don't z-fight, placed symmetrically at x -2.9..-1.4 and 1.4..2.9.
		MeshDefinition mesh = new MeshDefinition();
		mesh
			.getRoot()
			.addOrReplaceChild(
				"head",
				CubeListBuilder
					.create()
					.texOffs(0, 0)
					.addBox(-2.9f, -4.5f, -4.03f, 1.5f, 1.1f, 0.04f)
					.texOffs(0, 0)
					.addBox(1.4f, -4.5f, -4.03f, 1.5f, 1.1f, 0.04f),
				PartPose.ZERO
			);
		this.eyes = new SkullModel(
			LayerDefinition.create(mesh, 16, 16).bakeRoot()
		);
	}
	
	@Override
	public WitherSkullRenderState createRenderState() {
		return new WitherSkullRenderState();
	}
	
	@Override
	public void extractRenderState(
		SoulSkullEntity entity,
		WitherSkullRenderState state,
		float partial
	) {
		super.extractRenderState(entity, state, partial);
		// Uses the partial tick so rotation interpolates smoothly between ticks.
		state.modelState.yRot = entity.getYRot(partial);
		state.modelState.xRot = entity.getXRot(partial);
	}
	
	@Override
	public void submit(
		WitherSkullRenderState state,
		PoseStack stack,
		SubmitNodeCollector collector,
		CameraRenderState camera
	) {
		stack.pushPose();
		stack.translate(0, 0.03, 0);
		// Negative x and y flip the model's downward-growing y axis to point up, and 1.45 enlarges
		// it.
		stack.scale(-1.45f, -1.45f, 1.45f);
		// 15728640 is 0xF00000, which is packed light with sky level 15 and block level 0.
		collector.submitModel(
			this.model,
			state.modelState,
			stack,
			RenderTypes.entityCutout(TEXTURE),
			15728640,
			OverlayTexture.NO_OVERLAY,
			0xFF65F4EC,
			null,
			state.outlineColor
		);
		// order(1) queues the eye plates after the head, and the eyes type makes them glow
		// regardless of light.
		collector.order(1).submitModel(
			this.eyes,
			state.modelState,
			stack,
			RenderTypes.eyes(EYE_TEXTURE),
			15728640,
			OverlayTexture.NO_OVERLAY,
			0xFFB4FFFF,
			null,
			state.outlineColor
		);
		stack.popPose();
		// Called after popPose so the base renderer sees the untransformed stack.
		super.submit(state, stack, collector, camera);
	}
}
