/*
 * Builds a phantom model whose visible geometry is read from a JSON resource, while an invisible
 * copy of the stock phantom skeleton is kept under "body" so the inherited animation code still
 * has parts to write into. load turns the JSON tree into ModelParts, with SurfaceMesh cubes
 * carrying the quads, and collects every part by name in bones. It also rebuilds the stock body,
 * wings, tail and head as empty parts that start from the stock initial poses. Each frame,
 * setupAnim lets PhantomModel pose those empty parts, then applyVanillaPose copies their angles
 * onto the named design bones.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.monster.phantom.PhantomModel;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

public final class PhantomVariantModel extends PhantomModel {
	/**
	 * Every part read from the JSON, keyed by its "name"; readPart recurses before storing, so
	 * children enter the map before their parent, and a repeated name replaces the earlier entry.
	 */
	private final Map<String, ModelPart> bones;
	/**
	 * The empty "body" part that PhantomModel animates; it is only read, never drawn, since it and
	 * its children hold no cubes.
	 */
	private final ModelPart vanillaBody;

	public PhantomVariantModel() {
		this(load());
	}

	private PhantomVariantModel(Rig rig) {
		super(rig.root);
		this.bones = rig.bones;
		this.vanillaBody = rig.root.getChild("body");
	}

	/**
	 * Throws IllegalStateException when the resource is absent or unreadable, so a broken asset
	 * fails at construction rather than at render time.
	 */
	private static Rig load() {
		try (InputStream input = PhantomVariantModel.class.getResourceAsStream("/assets/gateway_of_doom/models/entity/advanced_phantom.json")) {
			if (input == null) {
				throw new IllegalStateException("Phantom design geometry is missing");
			}
			JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			LinkedHashMap<String, ModelPart> bones = new LinkedHashMap<>();
			// Only the first entry of the top-level "children" array becomes the design tree; any
			// further entries are ignored.
			ModelPart design = readPart(root.getAsJsonArray("children").get(0).getAsJsonObject(), bones);
			// The stock layer is baked only to read its initial poses; none of its cubes are kept.
			ModelPart nativeBody = PhantomModel.createBodyLayer().bakeRoot().getChild("body");
			LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
			for (String side : List.of("left", "right")) {
				ModelPart wing = nativeBody.getChild(side + "_wing_base");
				children.put(side + "_wing_base", emptyPart(wing, Map.of(side + "_wing_tip", emptyPart(wing.getChild(side + "_wing_tip"), Map.of()))));
			}
			ModelPart tail = nativeBody.getChild("tail_base");
			children.put("tail_base", emptyPart(tail, Map.of("tail_tip", emptyPart(tail.getChild("tail_tip"), Map.of()))));
			children.put("head", emptyPart(nativeBody.getChild("head"), Map.of()));
			// The new root holds no cubes itself and has exactly two children, the empty "body"
			// mirror and the drawn "design" tree.
			return new Rig(new ModelPart(List.of(), Map.of("body", emptyPart(nativeBody, children), "design", design)), bones);
		} catch (IOException exception) {
			throw new IllegalStateException("Phantom design could not be read", exception);
		}
	}

	/**
	 * Both the initial pose and the current pose are set, so a later resetPose returns the part to
	 * the stock pose instead of the zero pose.
	 */
	private static ModelPart emptyPart(ModelPart nativePart, Map<String, ModelPart> children) {
		ModelPart part = new ModelPart(List.of(), children);
		var pose = nativePart.getInitialPose();
		part.setInitialPose(pose);
		part.loadPose(pose);
		return part;
	}

	/**
	 * Each JSON node must carry "name", "surfaces", "children", and three-float "offset" and
	 * "rotation" arrays; a node with no surfaces becomes a part without cubes.
	 */
	private static ModelPart readPart(JsonObject data, Map<String, ModelPart> bones) {
		ArrayList<ModelPart.Cube> meshes = new ArrayList<>();
		if (!data.getAsJsonArray("surfaces").isEmpty()) {
			meshes.add(new SurfaceMesh(data.getAsJsonArray("surfaces")));
		}
		LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
		for (JsonElement element : data.getAsJsonArray("children")) {
			JsonObject child = element.getAsJsonObject();
			children.put(child.get("name").getAsString(), readPart(child, bones));
		}
		ModelPart part = new ModelPart(meshes, children);
		JsonArray offset = data.getAsJsonArray("offset");
		JsonArray rotation = data.getAsJsonArray("rotation");
		var pose = PartPose.offsetAndRotation(readFloat(offset, 0), readFloat(offset, 1), readFloat(offset, 2), readFloat(rotation, 0), readFloat(rotation, 1), readFloat(rotation, 2));
		part.setInitialPose(pose);
		part.loadPose(pose);
		bones.put(data.get("name").getAsString(), part);
		return part;
	}

	private static float readFloat(JsonArray values, int index) {
		return values.get(index).getAsFloat();
	}

	/**
	 * resetPose runs first so the added angles replace the previous frame's instead of piling up.
	 * The tail end follows half the tail tip's angle, e.g. a tip xRot of 0.4 adds 0.2. A missing
	 * design bone name makes get return null and throws.
	 */
	private void applyVanillaPose() {
		bones.values().forEach(ModelPart::resetPose);
		bones.get("design").xRot += vanillaBody.xRot;
		bones.get("design_head").xRot += vanillaBody.getChild("head").xRot;
		for (String side : List.of("left", "right")) {
			ModelPart wing = vanillaBody.getChild(side + "_wing_base");
			bones.get("design_" + side + "_wing_base").zRot += wing.zRot;
			bones.get("design_" + side + "_wing_tip").zRot += wing.getChild(side + "_wing_tip").zRot;
		}
		ModelPart tail = vanillaBody.getChild("tail_base");
		bones.get("design_tail_base").xRot += tail.xRot;
		bones.get("design_tail_tip").xRot += tail.getChild("tail_tip").xRot;
		bones.get("design_tail_end").xRot += tail.getChild("tail_tip").xRot * 0.5F;
	}

	@Override
	public void setupAnim(PhantomRenderState state) {
		// The stock animation must run first, because applyVanillaPose reads the angles it just
		// wrote.
		super.setupAnim(state);
		applyVanillaPose();
	}

	/**
	 * Carries both the root and the bone map out of the static load, since the constructor needs
	 * the root for super before it can store the bones.
	 */
	private record Rig(ModelPart root, Map<String, ModelPart> bones) {
	}

	/**
	 * Passes zero sizes and no visible directions to Cube so the base class builds no faces;
	 * compile emits the stored quads instead.
	 */
	private static final class SurfaceMesh extends ModelPart.Cube {
		private final float[] vertices;

		SurfaceMesh(JsonArray surfaces) {
			super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class));
			// Each quad has four vertices of eight floats: position xyz, UV, then normal xyz. For
			// example, three surfaces give 96 floats.
			vertices = new float[surfaces.size() * 4 * 8];
			int offset = 0;
			for (JsonElement surfaceElement : surfaces) {
				JsonArray surface = surfaceElement.getAsJsonArray();
				if (surface.size() != 4) {
					throw new IllegalArgumentException("Expected a mesh quad");
				}
				for (JsonElement vertexElement : surface) {
					JsonArray vertex = vertexElement.getAsJsonArray();
					if (vertex.size() != 8) {
						throw new IllegalArgumentException("Expected position, UV and normal");
					}
					for (int i = 0; i < 8; i++) {
						float value = vertex.get(i).getAsFloat();
						if (!Float.isFinite(value)) {
							throw new IllegalArgumentException("Non-finite mesh vertex");
						}
						vertices[offset++] = value;
					}
				}
			}
		}

		@Override
		public void compile(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
			var position = new Vector3f();
			var normal = new Vector3f();
			for (int i = 0; i < vertices.length; i += 8) {
				// Positions are divided by 16 before transforming, e.g. 8 becomes 0.5; UVs and
				// normals are used as stored.
				pose.pose().transformPosition(vertices[i] / 16.0F, vertices[i + 1] / 16.0F, vertices[i + 2] / 16.0F, position);
				normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
				pose.transformNormal(normal, normal);
				buffer.addVertex(position.x, position.y, position.z, color, vertices[i + 3], vertices[i + 4], packedOverlay, packedLight, normal.x, normal.y, normal.z);
			}
		}
	}
}
