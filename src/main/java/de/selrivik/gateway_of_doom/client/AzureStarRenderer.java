/*
 * Draws the star projectile as a fixed quad mesh loaded once from a JSON asset into a single-part
 * Model. extractRenderState stores the interpolated yaw and pitch, and submit orients the model by
 * them, spins it around Z by age and queues it with the blade texture. The nested SurfaceMesh
 * keeps raw vertex data and emits it directly into the vertex consumer, converting pixel units to
 * blocks.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.selrivik.gateway_of_doom.entity.AzureStarEntity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

import org.joml.Vector3f;

/** Renders the spinning azure star projectile. */
public final class AzureStarRenderer extends EntityRenderer<AzureStarEntity, AzureStarRenderer.State> {
	/**
	 * Uses the same texture as the Azure Blade, so the star's UVs address that sheet.
	 */
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/azure_blade.png");
	/**
	 * Built once per renderer and reused for every star drawn.
	 */
	private final Model.Simple model;

	public static final class State extends EntityRenderState { float yaw, pitch; }

	public AzureStarRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero radius disables the ground shadow.
		shadowRadius = 0;
		model = new Model.Simple(head(), RenderTypes::entityCutout);
	}

	/**
	 * Returns one part with one mesh and no children; missing or unreadable JSON fails renderer
	 * construction.
	 */
	static ModelPart head() {
		try (var input = AzureStarRenderer.class.getResourceAsStream("/assets/gateway_of_doom/models/entity/azure_star.json")) {
			if (input == null) throw new IllegalStateException("Azure star geometry is missing");
			var json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			return new ModelPart(List.of(new SurfaceMesh(json.getAsJsonArray("surfaces"))), Map.of());
		} catch (IOException error) { throw new IllegalStateException("Azure star geometry import failed", error); }
	}

	@Override public State createRenderState() { return new State(); }
	@Override public void extractRenderState(AzureStarEntity entity, State state, float partial) { super.extractRenderState(entity, state, partial); state.yaw = entity.getYRot(partial); state.pitch = entity.getXRot(partial); }
	@Override public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		pose.pushPose();
		// Order matters: face the flight yaw (plus 180 so the model points forward), tilt by
		// pitch, then spin about the model's own Z axis.
		pose.rotate(Axis.YP.rotationDegrees(180.0F + state.yaw));
		pose.rotate(Axis.XP.rotationDegrees(state.pitch));
		// 22° per tick is 440° per second at 20 ticks per second.
		pose.rotate(Axis.ZP.rotationDegrees(state.ageInTicks * 22.0F));
		// Mirrors X and Y, the usual flip between Y-down model space and world space.
		pose.scale(-1.0F, -1.0F, 1.0F);
		collector.submitModel(model, Unit.INSTANCE, pose, RenderTypes.entityCutout(TEXTURE), state.lightCoords, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, null, state.outlineColor);
		// Popped before super.submit, so anything the base renderer adds is not spun or flipped.
		pose.popPose();
		super.submit(state, pose, collector, camera);
	}

	private static final class SurfaceMesh extends ModelPart.Cube {
		private final float[] vertices;
		SurfaceMesh(JsonArray surfaces) {
			super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class));
			// Layout per vertex: x, y, z, u, v, nx, ny, nz, which compile reads by offset. Checks
			// match the blade's importer.
			vertices = new float[surfaces.size() * 4 * 8]; int offset = 0;
			for (JsonElement entry : surfaces) {
				var face = entry.getAsJsonArray();
				if (face.size() != 4) throw new IllegalArgumentException("Expected a mesh quad");
				for (JsonElement entryVertex : face) { var vertex = entryVertex.getAsJsonArray(); if (vertex.size() != 8) throw new IllegalArgumentException("Expected position, UV and normal"); for (int j = 0; j < 8; j++) { float value = vertex.get(j).getAsFloat(); if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite mesh vertex"); vertices[offset++] = value; } }
			}
		}
		public void compile(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) {
			var position = new Vector3f(); var normal = new Vector3f();
			for (int i = 0; i < vertices.length; i += 8) {
				// Positions are in pixels, and dividing by 16 gives blocks, so 8 becomes 0.5.
				pose.pose().transformPosition(vertices[i] / 16.0F, vertices[i + 1] / 16.0F, vertices[i + 2] / 16.0F, position);
				// The normal goes through the pose's normal matrix so lighting follows the
				// rotations and flips.
				normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]); pose.transformNormal(normal, normal);
				// Vertices are emitted in file order, four per quad, with the caller's color,
				// overlay and light.
				builder.addVertex(position.x, position.y, position.z, color, vertices[i + 3], vertices[i + 4], overlay, light, normal.x, normal.y, normal.z);
			}
		}
	}
}
