/*
 * Builds the Azure Blade's bone tree from a JSON geometry asset and poses it every frame from the
 * render state. The public constructor runs load, which calls readPart recursively to attach quad
 * meshes and record each bone and its raw JSON by name; the constructor then rejects the rig if
 * its export hash differs from the animation set's. setupAnim feeds animate, which resets every
 * bone to its stored base values and picks exactly one clip from death, action and movement speed.
 * It then adds head look only while idle or walking, and toggles the held star.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.entity.AzureBladeEntity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

/** Azure Blade's complete animation-bearing rig, bound to imported geometry. */
public final class AzureBladeModel extends EntityModel<AzureBladeRenderer.State> {
	/**
	 * Root part, passed to the superclass and kept for this model.
	 */
	private final ModelPart modelRoot;
	/**
	 * Bones by name in insertion order; readPart inserts children before their parent, so the
	 * order is depth-first post-order.
	 */
	private final Map<String, ModelPart> bones;
	/**
	 * Raw JSON of each bone, read again every frame for its base offset, quaternion and scale.
	 */
	private final Map<String, JsonObject> bases;
	/**
	 * Field initializers run before the constructor body, so this is already built when the hash
	 * check compares against it.
	 */
	private final AzureBladeAnimations animations = new AzureBladeAnimations();

	/** The imported root part, its bones by name, their base pose data and the export hash. */
	private record Rig(ModelPart root, Map<String, ModelPart> bones, Map<String, JsonObject> bases, String sourceHash) {}

	/**
	 * Java requires super to be called first, so the loaded Rig is passed to a private
	 * constructor; that lets both the root and the maps come from a single load.
	 */
	public AzureBladeModel() { this(load()); }
	private AzureBladeModel(Rig rig) {
		super(rig.root);
		modelRoot = rig.root;
		bones = rig.bones;
		bases = rig.bases;
		// Geometry and animations come from separate assets; a differing source hash stops
		// construction instead of letting bones and clips drift apart.
		if (!rig.sourceHash.equals(animations.sourceHash)) throw new IllegalStateException("Azure Blade geometry/animation export mismatch");
	}

	/** Imports the geometry asset once per model instance. */
	private static Rig load() {
		// try-with-resources closes the stream on both success and failure; a null stream means
		// the asset is absent from the classpath.
		try (var in = AzureBladeModel.class.getResourceAsStream("/assets/gateway_of_doom/models/entity/azure_blade.json")) {
			if (in == null) throw new IllegalStateException("Azure Blade geometry is missing");
			JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			var bones = new LinkedHashMap<String, ModelPart>();
			var bases = new LinkedHashMap<String, JsonObject>();
			// Arguments are evaluated left to right, so readPart has filled both maps before the
			// Rig captures them; a missing "source_sha256" makes get return null and fails here.
			return new Rig(readPart(json, bones, bases), bones, bases, json.get("source_sha256").getAsString());
		} catch (IOException error) {
			throw new IllegalStateException("Azure Blade geometry import failed", error);
		}
	}

	/**
	 * Recursively turns one JSON node and its "children" into a ModelPart, registering every node
	 * in both maps; a duplicate name overwrites the earlier entry.
	 */
	private static ModelPart readPart(JsonObject data, Map<String, ModelPart> bones, Map<String, JsonObject> bases) {
		var meshes = new ArrayList<ModelPart.Cube>();
		// A bone with no surfaces gets no mesh and acts only as a pivot for its children.
		if (!data.getAsJsonArray("surfaces").isEmpty()) meshes.add(new SurfaceMesh(data.getAsJsonArray("surfaces")));
		var children = new LinkedHashMap<String, ModelPart>();
		for (JsonElement element : data.getAsJsonArray("children")) {
			JsonObject child = element.getAsJsonObject();
			children.put(child.get("name").getAsString(), readPart(child, bones, bases));
		}
		var part = new ModelPart(meshes, children);
		var offset = data.getAsJsonArray("offset");
		PartPose pose = PartPose.offset(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(), offset.get(2).getAsFloat());
		// setInitialPose records the pose the part resets to, and loadPose applies it now, so the
		// part starts at its offset.
		part.setInitialPose(pose);
		part.loadPose(pose);
		String name = data.get("name").getAsString();
		bones.put(name, part);
		bases.put(name, data);
		return part;
	}

	/**
	 * Runs once per frame, with ages and ticks in game ticks and yaw and pitch in degrees.
	 */
	private void animate(float age, float walk, float speed, int action, float actionTick, float death, float yaw, float pitch) {
		// Every bone is reset first, so channels that the chosen clip does not touch cannot keep
		// values from an earlier frame's clip.
		for (var entry : bones.entrySet()) {
			ModelPart part = entry.getValue();
			JsonObject data = bases.get(entry.getKey());
			float[] offset = AzureBladeAnimations.array(data.getAsJsonArray("offset"));
			part.x = offset[0]; part.y = offset[1]; part.z = offset[2];
			AzureBladeAnimations.rotation(part, AzureBladeAnimations.array(data.getAsJsonArray("quaternion")));
			float[] scale = AzureBladeAnimations.array(data.getAsJsonArray("scale"));
			part.xScale = scale[0]; part.yScale = scale[1]; part.zScale = scale[2];
		}
		// Priority is death, then whirl preparation, then any other action, then idle or walk.
		// Dividing by 20 turns ticks into seconds, so deathTick 30 samples the clip at 1.5 s
		// without looping.
		if (death > 0.0F) {
			animations.apply(bones, "death", death / 20.0F, false);
		} else if (action == AzureBladeEntity.WHIRL_PREP) {
			// While preparing a whirl, a speed above 0.025 plays the looping walk clip at walk
			// position × 0.075 (20 → 1.5 s). Otherwise whirl_prepare plays once at actionTick /
			// 20.
			animations.apply(bones, speed > 0.025F ? "walk" : "whirl_prepare", speed > 0.025F ? walk * 0.075F : actionTick / 20.0F, speed > 0.025F);
		} else if (action != 0) {
			// Any nonzero action that matches none of the listed constants falls through to
			// "summon".
			animations.apply(bones, action == AzureBladeEntity.TRANSITION ? "transition" : action == AzureBladeEntity.SLASH ? "slash" : action == AzureBladeEntity.DASH ? "dash" : action == AzureBladeEntity.WHIRL ? "whirl" : action == AzureBladeEntity.PARRY ? "parry" : action == AzureBladeEntity.DODGE ? "dodge" : action == AzureBladeEntity.THROW ? "throw" : "summon", actionTick / 20.0F, false);
		} else {
			animations.apply(bones, speed > 0.025F ? "walk" : "idle", speed > 0.025F ? walk * 0.075F : age / 20.0F, true);
			ModelPart head = bones.get("head");
			// Look angles are added on top of the clip in this branch only; 90° yaw becomes π/2 ≈
			// 1.571 radians.
			head.yRot += yaw * (float) Math.PI / 180.0F;
			head.xRot += pitch * (float) Math.PI / 180.0F;
		}
		// The star in the hand shows only during a throw before the release tick, and never while
		// dying.
		bones.get("held_star").visible = death <= 0.0F && action == AzureBladeEntity.THROW && actionTick < AzureBladeEntity.STAR_RELEASE;
	}

	/** Quad mesh read from the geometry asset and drawn through a cached surface mesh. */
	private static final class SurfaceMesh extends ModelPart.Cube {
		/**
		 * Eight floats per vertex and four vertices per quad; the cached mesh is built once and
		 * reused for every draw.
		 */
		private final float[] vertices; private final GatewaySurfaceMesh cached;
		SurfaceMesh(JsonArray surfaces) {
			// A zero-size cube with no faces, so the superclass geometry contributes nothing and
			// compile supplies all drawing.
			super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class));
			// 32 floats per quad, so 10 quads give 320 floats. Any face that is not a quad, any
			// vertex that is not 8 wide, or any non-finite value aborts the import.
			vertices = new float[surfaces.size() * 4 * 8]; int offset = 0;
			for (JsonElement entry : surfaces) {
				var face = entry.getAsJsonArray();
				if (face.size() != 4) throw new IllegalArgumentException("Expected a mesh quad");
				for (JsonElement entryVertex : face) {
					var vertex = entryVertex.getAsJsonArray();
					if (vertex.size() != 8) throw new IllegalArgumentException("Expected position, UV and normal");
					for (int j = 0; j < 8; j++) { float value = vertex.get(j).getAsFloat(); if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite mesh vertex"); vertices[offset++] = value; }
				}
			}
			cached = new GatewaySurfaceMesh(vertices);
		}
		public void compile(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) { cached.draw(pose, builder, light, overlay, color); }
	}

	@Override public void setupAnim(AzureBladeRenderer.State state) { super.setupAnim(state); animate(state.ageInTicks, state.walkAnimationPos, state.walkAnimationSpeed, state.action, state.actionTick, state.deathTick, state.yRot, state.xRot); }
}
