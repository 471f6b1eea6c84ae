/*
 * Gives a spider variant custom geometry while keeping vanilla SpiderModel's leg and head
 * animation. A variant JSON is read into a ModelPart tree of boxes with explicit per-face UVs plus
 * optional free meshes. Empty parts named like the vanilla head, bodies and eight legs are added
 * under the root so the inherited setupAnim has targets to rotate. After that runs,
 * applyVanillaPose resets the custom bones and adds each vanilla part's animated change onto the
 * matching "design_" bone.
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
import net.minecraft.client.model.monster.spider.SpiderModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

public final class SpiderVariantModel extends SpiderModel {
    /**
     * Bundles the parse result so the private constructor can pass the root to the superclass
     * first.
     */
    private record Rig(ModelPart root, Map<String, ModelPart> bones, String sourceHash) {
    }

    /**
     * Only parts read from the JSON are in this map. The empty vanilla-named parts added under the
     * root are not, so the reset in applyVanillaPose never touches them.
     */
    private final Map<String, ModelPart> bones;
    /**
     * Same root passed to the superclass. It is read back after the inherited animation has set
     * its children's angles.
     */
    private final ModelPart vanillaRoot;

    public SpiderVariantModel(String variant) {
        this(load(variant));
    }

    private SpiderVariantModel(Rig rig) {
        super(rig.root());
        bones = rig.bones();
        vanillaRoot = rig.root();
    }

    private static Rig load(String variant) {
        try (InputStream input = SpiderVariantModel.class.getResourceAsStream(
                "/assets/gateway_of_doom/models/entity/" + variant + ".json")) {
            if (input == null) throw new IllegalStateException("Spider variant geometry is missing");
            LinkedHashMap<String, ModelPart> bones = new LinkedHashMap<>();
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // One texture size applies to every cube in the file and sets their UV scale.
            JsonArray textureSize = json.getAsJsonArray("texture_size");
            ModelPart root = readPart(json, bones, textureSize.get(0).getAsInt(), textureSize.get(1).getAsInt());
            return new Rig(root, bones, json.get("source_sha256").getAsString());
        } catch (IOException error) {
            throw new IllegalStateException("Spider variant geometry could not be read", error);
        }
    }

    private static ModelPart readPart(JsonObject data, Map<String, ModelPart> bones,
                                      int textureWidth, int textureHeight) {
        ArrayList<ModelPart.Cube> cubes = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("cubes")) {
            JsonArray faces = element.getAsJsonArray();
            if (faces.size() != 6) throw new IllegalArgumentException("Expected six cube faces");
            // The loop finds the box's bounds over all 24 face vertices. For example, x values
            // from -3 to 3 give origin -3 and width 6. All six directions are requested so the
            // polygons array has six slots, which are then overwritten with the JSON faces and
            // their own UVs and normals.
            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (JsonElement faceElement : faces) {
                for (JsonElement vertexElement : faceElement.getAsJsonObject().getAsJsonArray("vertices")) {
                    for (int axis = 0; axis < 3; axis++) {
                        float value = vertexElement.getAsJsonArray().get(axis).getAsFloat();
                        min[axis] = Math.min(min[axis], value);
                        max[axis] = Math.max(max[axis], value);
                    }
                }
            }
            ModelPart.Cube cube = new ModelPart.Cube(0, 0, min[0], min[1], min[2], max[0] - min[0],
                    max[1] - min[1], max[2] - min[2], 0f, 0f, 0f, false, textureWidth, textureHeight,
                    EnumSet.allOf(Direction.class));
            for (int index = 0; index < 6; index++) {
                JsonObject face = faces.get(index).getAsJsonObject();
                ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
                for (int vertex = 0; vertex < 4; vertex++) {
                    JsonArray vertexData = face.getAsJsonArray("vertices").get(vertex).getAsJsonArray();
                    // The first five values of each vertex are position and UV.
                    vertices[vertex] = new ModelPart.Vertex(
                            component(vertexData, 0), component(vertexData, 1), component(vertexData, 2),
                            component(vertexData, 3), component(vertexData, 4));
                }
                JsonArray normal = face.getAsJsonArray("normal");
                cube.polygons[index] = new ModelPart.Polygon(vertices,
                        new Vector3f(component(normal, 0), component(normal, 1), component(normal, 2)));
            }
            cubes.add(cube);
        }
        // Boxes and an optional free mesh can share one part. The mesh is added after the boxes.
        if (data.has("surfaces")) cubes.add(new SurfaceMesh(data.getAsJsonArray("surfaces")));
        LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("children")) {
            JsonObject child = element.getAsJsonObject();
            children.put(child.get("name").getAsString(), readPart(child, bones, textureWidth, textureHeight));
        }
        // Only the node named "root" gets the 11 vanilla-named parts. A JSON child with one of
        // those names under the root is replaced by the empty part.
        if (data.get("name").getAsString().equals("root")) {
            // Add empty parts with vanilla's rest poses so the inherited spider animation has limbs to drive.
            ModelPart nativeAnimationRig = SpiderModel.createSpiderBodyLayer().bakeRoot();
            for (String native_ : List.of("head", "body0", "body1",
                    "right_hind_leg", "right_middle_hind_leg", "right_middle_front_leg", "right_front_leg",
                    "left_hind_leg", "left_middle_hind_leg", "left_middle_front_leg", "left_front_leg")) {
                ModelPart animationPart = new ModelPart(List.of(), Map.of());
                PartPose nativeRest = nativeAnimationRig.getChild(native_).getInitialPose();
                animationPart.setInitialPose(nativeRest);
                animationPart.loadPose(nativeRest);
                children.put(native_, animationPart);
            }
        }
        ModelPart part = new ModelPart(cubes, children);
        JsonArray offset = data.getAsJsonArray("offset");
        // Unlike the cubes, the part's pose takes both offset and rotation from the JSON. The
        // resetPose calls in applyVanillaPose return to this pose.
        PartPose pose = PartPose.offsetAndRotation(component(offset, 0), component(offset, 1), component(offset, 2),
                component(data.getAsJsonArray("rotation"), 0), component(data.getAsJsonArray("rotation"), 1),
                component(data.getAsJsonArray("rotation"), 2));
        part.setInitialPose(pose);
        part.loadPose(pose);
        bones.put(data.get("name").getAsString(), part);
        return part;
    }

    /**
     * Same quad mesh format as the rogue's: 8 floats per vertex and 4 vertices per quad, emitted
     * in stored order.
     */
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;

        SurfaceMesh(JsonArray surfaces) {
            super(0, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, false, 1f, 1f, EnumSet.noneOf(Direction.class));
            vertices = new float[surfaces.size() * 4 * 8];
            int offset = 0;
            for (JsonElement faceElement : surfaces) {
                JsonArray face = faceElement.getAsJsonArray();
                if (face.size() != 4) throw new IllegalArgumentException("Expected a mesh quad");
                for (JsonElement vertexElement : face) {
                    JsonArray vertex = vertexElement.getAsJsonArray();
                    if (vertex.size() != 8) throw new IllegalArgumentException("Expected position, UV and normal");
                    for (int component = 0; component < 8; component++) {
                        float value = vertex.get(component).getAsFloat();
                        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite mesh vertex");
                        vertices[offset++] = value;
                    }
                }
            }
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Vector3f position = new Vector3f();
            Vector3f normal = new Vector3f();
            for (int index = 0; index < vertices.length; index += 8) {
                // Pixel coordinates are divided by 16 into block units before the pose transform.
                pose.pose().transformPosition(vertices[index] / 16f, vertices[index + 1] / 16f,
                        vertices[index + 2] / 16f, position);
                normal.set(vertices[index + 5], vertices[index + 6], vertices[index + 7]);
                pose.transformNormal(normal, normal);
                consumer.addVertex(position.x, position.y, position.z, color,
                        vertices[index + 3], vertices[index + 4], overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }

    private static float component(JsonArray array, int index) {
        return array.get(index).getAsFloat();
    }

    private void applyVanillaPose() {
        bones.values().forEach(ModelPart::resetPose);
        ModelPart head = bones.get("design_head");
        ModelPart nativeHead = vanillaRoot.getChild("head");
        // After the reset, yRot is the design root's JSON rest yaw. Any nonzero value gives side
        // -1, which flips the sign of head pitch and leg roll.
        float side = bones.get("design").yRot == 0f ? 1f : -1f;
        // Variants without a design_head bone get no head motion.
        if (head != null) {
            head.xRot += nativeHead.xRot * side;
            head.yRot += nativeHead.yRot;
        }
        String[] designLegs = {"hind", "middle_hind", "middle_front", "front"};
        // Right-side rest yaw and roll per leg in radians. The left side uses them negated through
        // sideSign.
        float[] restYaw = {0.7853982f, 0.3926991f, -0.3926991f, -0.7853982f};
        float[] restZ = {-0.7853982f, -0.58119464f, -0.58119464f, -0.7853982f};
        for (String prefix : List.of("right", "left")) {
            float sideSign = prefix.equals("right") ? 1f : -1f;
            for (int index = 0; index < designLegs.length; index++) {
                String name = prefix + "_" + designLegs[index] + "_leg";
                ModelPart part = bones.get("design_" + name);
                ModelPart nativePart = vanillaRoot.getChild(name);
                // Only the change from rest is copied. For example, if the vanilla right hind leg
                // has yRot 0.9, the design leg gains 0.9 - 0.7853982 ≈ 0.1146. Missing design legs
                // are skipped.
                if (part == null) continue;
                // Apply the vanilla leg's animated deviation from its rest pose to the design leg.
                part.yRot += nativePart.yRot - restYaw[index] * sideSign;
                part.zRot += (nativePart.zRot - restZ[index] * sideSign) * side;
            }
        }
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // The superclass runs first, so the vanilla-named parts already hold this frame's angles
        // when they are copied.
        super.setupAnim(state);
        applyVanillaPose();
    }
}
