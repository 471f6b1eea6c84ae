/*
 * Builds a strain's entity model as a tree of parts from a geometry JSON resource and animates it
 * from the matching animation export. Loading registers every node under its name in bones, with
 * its raw JSON kept in bases. The constructor rejects geometry and animations whose source_sha256
 * values differ. On each setupAnim, animate first restores every bone to the offset, quaternion
 * and scale in its JSON, then lets one clip overwrite what it animates, so nothing carries over
 * from the previous frame.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.entity.KoboldEntity;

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

import org.joml.Vector3f;

public final class KoboldModel extends EntityModel<KoboldRenderer.State> {
	private final ModelPart modelRoot;
	private final Map<String, ModelPart> bones;
	private final Map<String, JsonObject> bases;
	private final KoboldAnimations animations;

	public KoboldModel(String strain) {
		// load has to run before the superclass constructor receives the root, so it runs in the
		// argument of this delegating call and is passed on as a Rig.
		this(load(strain), strain);
	}

	private KoboldModel(Rig rig, String strain) {
		super(rig.root);
		modelRoot = rig.root;
		bones = rig.bones;
		bases = rig.bases;
		animations = new KoboldAnimations(strain);
		// Geometry and animations must come from the same source export; a differing hash aborts
		// model creation with an exception.
		if (!rig.sourceHash.equals(animations.sourceHash)) throw new IllegalStateException("Kobold geometry/animation export mismatch");
	}

	private record Rig(ModelPart root, Map<String, ModelPart> bones, Map<String, JsonObject> bases, String sourceHash) {}

	private static Rig load(String strain) {
		try (var input = KoboldModel.class.getResourceAsStream("/assets/gateway_of_doom/models/entity/kobold_" + strain + ".json")) {
			if (input == null) throw new IllegalStateException("Kobold geometry is missing");
			var data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			var bones = new LinkedHashMap<String, ModelPart>();
			var bases = new LinkedHashMap<String, JsonObject>();
			return new Rig(readPart(data, bones, bases), bones, bases, data.get("source_sha256").getAsString());
		} catch (IOException exception) {
			throw new IllegalStateException("Kobold geometry import failed", exception);
		}
	}

	/**
	 * Builds a part and its children recursively, depth first. Children are registered in bones
	 * and bases before their parent, and a repeated name overwrites the earlier entry in both
	 * maps.
	 */
	private static ModelPart readPart(JsonObject data, Map<String, ModelPart> bones, Map<String, JsonObject> bases) {
		var meshes = new ArrayList<ModelPart.Cube>();
		if (!data.getAsJsonArray("surfaces").isEmpty()) meshes.add(new SurfaceMesh(data.getAsJsonArray("surfaces")));
		var children = new LinkedHashMap<String, ModelPart>();
		for (var element : data.getAsJsonArray("children")) {
			var child = element.getAsJsonObject();
			children.put(child.get("name").getAsString(), readPart(child, bones, bases));
		}
		var part = new ModelPart(meshes, children);
		var offset = data.getAsJsonArray("offset");
		var pose = PartPose.offset(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(), offset.get(2).getAsFloat());
		// The offset becomes both the initial pose and the current pose, and only as a position;
		// rotation and scale are applied later from the JSON in animate.
		part.setInitialPose(pose);
		part.loadPose(pose);
		String name = data.get("name").getAsString();
		bones.put(name, part);
		bases.put(name, data);
		return part;
	}

	/**
	 * Carries free-form quads in place of a box: the superclass gets a zero-size cube with no
	 * faces, and compile emits the stored vertices instead.
	 */
	private static final class SurfaceMesh extends ModelPart.Cube {
		private final float[] vertices;

		SurfaceMesh(JsonArray surfaces) {
			super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class));
			// Each quad holds four vertices of eight floats (position x, y, z, texture u, v,
			// normal x, y, z), so one quad takes 32 slots.
			vertices = new float[surfaces.size() * 4 * 8];
			int offset = 0;
			for (var entry : surfaces) {
				var face = entry.getAsJsonArray();
				if (face.size() != 4) throw new IllegalArgumentException("Expected a mesh quad");
				for (var entryVertex : face) {
					var vertex = entryVertex.getAsJsonArray();
					if (vertex.size() != 8) throw new IllegalArgumentException("Expected position, UV and normal");
					for (int j = 0; j < 8; j++) {
						float value = vertex.get(j).getAsFloat();
						// A face that is not four vertices, a vertex that is not eight numbers, or
						// a NaN or infinite value fails the whole model load.
						if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite mesh vertex");
						vertices[offset++] = value;
					}
				}
			}
		}

		@Override
		public void compile(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) {
			var position = new Vector3f();
			var normal = new Vector3f();
			for (int i = 0; i < vertices.length; i += 8) {
				// Positions are divided by 16 before the pose matrix, turning model units into
				// block units, while normals go through the pose's normal transform. Vertices are
				// emitted in stored order, four per quad.
				pose.pose().transformPosition(vertices[i] / 16, vertices[i + 1] / 16, vertices[i + 2] / 16, position);
				normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
				pose.transformNormal(normal, normal);
				builder.addVertex(position.x, position.y, position.z, color, vertices[i + 3], vertices[i + 4], overlay, light, normal.x, normal.y, normal.z);
			}
		}
	}

	private void animate(float age, float walk, float speed, int action, float actionTick, float death, float yaw, float pitch) {
		for (var entry : bones.entrySet()) {
			var part = entry.getValue();
			var data = bases.get(entry.getKey());
			var offset = KoboldAnimations.array(data.getAsJsonArray("offset"));
			part.x = offset[0]; part.y = offset[1]; part.z = offset[2];
			KoboldAnimations.rotation(part, KoboldAnimations.array(data.getAsJsonArray("quaternion")));
			var scale = KoboldAnimations.array(data.getAsJsonArray("scale"));
			part.xScale = scale[0]; part.yScale = scale[1]; part.zScale = scale[2];
		}
		if (death > 0) {
			// Death time is in ticks with the partial tick added. Dividing by 20 turns it into
			// seconds, and the clip plays once and holds its end.
			animations.apply(bones, "death", death / 20F, false);
		} else if (action == KoboldEntity.GUARD) {
			animations.apply(bones, "idle", age / 20F, true);
			// Fade rises over the first three ticks of the guard and falls over its last three. If
			// duration returned 20, actionTick 0 gives 1/3, ticks 2 to 17 give 1, and tick 19
			// gives 1/3.
			float fade = Math.max(0, Math.min(1, (actionTick + 1) / 3F) * Math.min(1, (KoboldEntity.duration(action) - actionTick) / 3F));
			var arm = bones.get("node_23"); var forearm = bones.get("node_24");
			arm.xRot -= 1.05F * fade; arm.yRot += 0.45F * fade; arm.zRot += 0.18F * fade; forearm.xRot -= 0.45F * fade;
		} else if (action != 0) {
			animations.apply(bones, KoboldEntity.clip(action), KoboldEntity.animationSeconds(action, actionTick), false);
		} else {
			// Above a speed of 0.025 the walk clip is timed by walk position, so its cycle follows
			// distance moved; otherwise idle is timed by age in seconds.
			animations.apply(bones, speed > 0.025F ? "walk" : "idle", speed > 0.025F ? walk * 0.075F : age / 20F, true);
			var head = bones.get("head");
			// Head yaw and pitch arrive in degrees and are converted to radians before being added
			// to the clip's head rotation. This runs only with no action and no death.
			head.yRot += yaw * 3.1415927F / 180F;
			head.xRot += pitch * 3.1415927F / 180F;
		}
	}

	@Override
	public void setupAnim(KoboldRenderer.State state) {
		super.setupAnim(state);
		animate(state.ageInTicks, state.walkAnimationPos, state.walkAnimationSpeed, state.action, state.actionTick, state.deathTick, state.yRot, state.xRot);
	}
}
