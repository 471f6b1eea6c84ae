/*
 * Builds the skeleton rogue's bone tree from a bundled JSON rig and poses it every frame. Loading
 * walks the JSON depth-first. Each node becomes a ModelPart carrying only the mesh faces that
 * match the requested texture index and emissive flag, so one renderer can draw several material
 * passes over the same skeleton. Each frame, every bone is reset from its stored JSON base values,
 * and then one clip from RogueAnimations is applied, chosen from death, action or movement state.
 * Construction fails unless the rig's source_sha256 equals the hash held by RogueAnimations.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.entity.RogueEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

public final class RogueModel extends EntityModel<RogueRenderer.State> implements ArmedModel<RogueRenderer.State> {
    /**
     * Carries everything load produces, so the private constructor can hand the root to the
     * superclass before any field is assigned.
     */
    private record Rig(ModelPart root, Map<String, ModelPart> bones, Map<String, JsonObject> bases, String sourceHash) {
    }

    private final ModelPart modelRoot;
    /**
     * Bone name to part. Every node of the rig is here, children before their parent, and a
     * repeated name keeps only the last node read.
     */
    private final Map<String, ModelPart> bones;
    /**
     * Same keys as bones. Holds each node's raw JSON, so animate can restore offset, quaternion
     * and scale on every frame.
     */
    private final Map<String, JsonObject> bases;
    private final RogueAnimations animations = new RogueAnimations();

    public RogueModel() {
        this(load(0, false));
    }

    public RogueModel(int textureIndex, boolean emissive) {
        this(load(textureIndex, emissive));
    }

    private RogueModel(Rig rig) {
        super(rig.root());
        modelRoot = rig.root();
        bones = rig.bones();
        bases = rig.bases();
        // Geometry and animation data come from separate exports. A differing hash stops model
        // creation instead of letting the clips drive a skeleton they were not made for.
        if (!rig.sourceHash().equals(animations.sourceHash)) {
            throw new IllegalStateException("Skeleton Rogue geometry/animation export mismatch");
        }
    }

    /**
     * Reads the resource afresh on each call, so every constructor call parses the whole rig
     * again.
     */
    private static Rig load(int textureIndex, boolean emissive) {
        try (InputStream input = RogueModel.class.getResourceAsStream("/assets/gateway_of_doom/entity_rigs/rogue.json")) {
            if (input == null) throw new IllegalStateException("Skeleton Rogue geometry is missing");
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            LinkedHashMap<String, ModelPart> loadedBones = new LinkedHashMap<>();
            LinkedHashMap<String, JsonObject> loadedBases = new LinkedHashMap<>();
            ModelPart root = readPart(json, loadedBones, loadedBases, textureIndex, emissive);
            return new Rig(root, loadedBones, loadedBases, json.get("source_sha256").getAsString());
        } catch (IOException error) {
            throw new IllegalStateException("Skeleton Rogue geometry import failed", error);
        }
    }

    /**
     * Recurses into children before creating this part, so the whole subtree exists when the
     * ModelPart is built. Only the offset becomes the initial pose. Rotation and scale are left at
     * defaults here and are set from the JSON in animate.
     */
    private static ModelPart readPart(JsonObject data, Map<String, ModelPart> loadedBones,
                                      Map<String, JsonObject> loadedBases, int textureIndex, boolean emissive) {
        ArrayList<ModelPart.Cube> cubes = new ArrayList<>();
        JsonArray surfaces = surfacesForMaterial(data, textureIndex, emissive);
        // A node with no faces for this material gets no cube at all, so it draws nothing in this
        // pass but still takes part in the hierarchy.
        if (!surfaces.isEmpty()) cubes.add(new SurfaceMesh(surfaces));
        LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
        for (JsonElement value : data.getAsJsonArray("children")) {
            JsonObject child = value.getAsJsonObject();
            children.put(child.get("name").getAsString(), readPart(child, loadedBones, loadedBases, textureIndex, emissive));
        }
        ModelPart part = new ModelPart(cubes, children);
        JsonArray offset = data.getAsJsonArray("offset");
        PartPose pose = PartPose.offset(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(),
                offset.get(2).getAsFloat());
        part.setInitialPose(pose);
        part.loadPose(pose);
        String name = data.get("name").getAsString();
        loadedBones.put(name, part);
        loadedBases.put(name, data);
        return part;
    }

    /**
     * Picks this node's faces for one material pass. Without a surface_materials array, every face
     * uses the node's texture_index (0 if absent) with emissive false. Example: a face whose
     * material is {texture_index 1, emissive true} is kept only when textureIndex is 1 and
     * emissive is true.
     */
    private static JsonArray surfacesForMaterial(JsonObject data, int textureIndex, boolean emissive) {
        JsonArray selected = new JsonArray();
        JsonArray surfaces = data.getAsJsonArray("surfaces");
        JsonArray materials = data.getAsJsonArray("surface_materials");
        int defaultTexture = data.has("texture_index") ? data.get("texture_index").getAsInt() : 0;
        for (int index = 0; index < surfaces.size(); index++) {
            JsonObject material = materials == null ? null : materials.get(index).getAsJsonObject();
            int texture = material == null ? defaultTexture : material.get("texture_index").getAsInt();
            boolean glow = material != null && material.get("emissive").getAsBoolean();
            if (texture == textureIndex && glow == emissive) selected.add(surfaces.get(index));
        }
        return selected;
    }

    private void animate(float age, float walk, float speed, int action, float actionTick, float death, float yaw,
                         float pitch, boolean rightItem, boolean leftItem) {
        // Animation adds onto part transforms, for example the head look below, so every bone is
        // put back to its JSON base first. Without this reset the values would pile up from frame
        // to frame.
        for (Map.Entry<String, ModelPart> entry : bones.entrySet()) {
            ModelPart part = entry.getValue();
            JsonObject data = bases.get(entry.getKey());
            float[] offset = RogueAnimations.array(data.getAsJsonArray("offset"));
            part.x = offset[0];
            part.y = offset[1];
            part.z = offset[2];
            RogueAnimations.rotation(part, RogueAnimations.array(data.getAsJsonArray("quaternion")));
            float[] scale = RogueAnimations.array(data.getAsJsonArray("scale"));
            part.xScale = scale[0];
            part.yScale = scale[1];
            part.zScale = scale[2];
        }
        if (death > 0.0F) {
            // deathTick counts ticks. Dividing by 20 gives seconds, and the factor 1.5 plays the
            // clip faster. For example, 10 ticks gives 10 / 20 × 1.5 = 0.75 s into "death".
            animations.apply(bones, "death", death / 20.0F * 1.5F, false);
        } else if (action != 0) {
            // Any nonzero action code not listed here falls through to "attack_2".
            String name = action == RogueEntity.DODGE ? "dodge" : action == RogueEntity.SHADOW_STEP ? "vanish" : action == RogueEntity.POISON_ATTACK ? "poison_attack"
                    : action == RogueEntity.ATTACK_1 ? "attack_1" : "attack_2";
            animations.apply(bones, name, RogueEntity.animationSeconds(action, actionTick), false);
        } else {
            // Above a speed of 0.025 the walk clip is timed by walk position × 0.06. Otherwise
            // idle is timed by age in seconds, so age 40 ticks gives 2.0 s.
            animations.apply(bones, speed > 0.025F ? "walk" : "idle", speed > 0.025F ? walk * 0.06F : age / 20.0F, true);
            ModelPart head = bones.get("head");
            // Yaw and pitch arrive in degrees and are turned into radians. They are added on top
            // of the clip's head pose, and only while no action or death plays.
            head.yRot += yaw * 3.1415927F / 180.0F;
            head.xRot += pitch * 3.1415927F / 180.0F;
        }
        // Each built-in dagger bone is hidden while that hand holds an item, so the held item
        // takes its place.
        bones.get("right_dagger").visible = !rightItem;
        bones.get("left_dagger").visible = !leftItem;
    }

    @Override
    public void translateToHand(RogueRenderer.State state, HumanoidArm hand, PoseStack poseStack) {
        // Applies the same chain the parts use when drawn (root, hip, chest, arm), so held items
        // follow the animated arm bone.
        modelRoot.translateAndRotate(poseStack);
        bones.get("hip").translateAndRotate(poseStack);
        bones.get("chest").translateAndRotate(poseStack);
        bones.get(hand == HumanoidArm.RIGHT ? "right_arm" : "left_arm").translateAndRotate(poseStack);
    }

    /**
     * Free-form quad mesh held as a Cube with zero size and no faces, so only this class's own
     * compile emits geometry. It stores 8 floats per vertex (position, UV, normal) and 4 vertices
     * per quad, so 3 quads take 96 floats.
     */
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;

        SurfaceMesh(JsonArray surfaces) {
            super(0, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, false, 1.0F, 1.0F,
                    EnumSet.noneOf(Direction.class));
            vertices = new float[surfaces.size() * 4 * 8];
            int offset = 0;
            for (JsonElement faceValue : surfaces) {
                JsonArray face = faceValue.getAsJsonArray();
                // Every face must be a quad with exactly 8 finite numbers per vertex. compile
                // steps through the flat array in fixed strides of 8, so a bad face is rejected at
                // load time instead of shifting every later vertex.
                if (face.size() != 4) throw new IllegalArgumentException("Expected a mesh quad");
                for (JsonElement vertexValue : face) {
                    JsonArray vertex = vertexValue.getAsJsonArray();
                    if (vertex.size() != 8) throw new IllegalArgumentException("Expected position, UV and normal");
                    for (int component = 0; component < 8; component++) {
                        float value = vertex.get(component).getAsFloat();
                        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite mesh vertex");
                        vertices[offset++] = value;
                    }
                }
            }
        }

        /**
         * Positions are stored in model pixels and divided by 16 into block units before the pose
         * matrix is applied. Normals go through the pose's normal transform. The vertices are
         * emitted in stored order, so each run of four forms one quad.
         */
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Vector3f position = new Vector3f();
            Vector3f normal = new Vector3f();
            for (int index = 0; index < vertices.length; index += 8) {
                pose.pose().transformPosition(vertices[index] / 16.0F, vertices[index + 1] / 16.0F,
                        vertices[index + 2] / 16.0F, position);
                normal.set(vertices[index + 5], vertices[index + 6], vertices[index + 7]);
                pose.transformNormal(normal, normal);
                consumer.addVertex(position.x, position.y, position.z, color, vertices[index + 3],
                        vertices[index + 4], overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }

    @Override
    public void setupAnim(RogueRenderer.State state) {
        // The superclass runs first, then the rig is reset and posed from the render state.
        super.setupAnim(state);
        animate(state.ageInTicks, state.walkAnimationPos, state.walkAnimationSpeed, state.action,
                state.actionTick, state.deathTick, state.yRot, state.xRot, state.rightItem, state.leftItem);
    }
}
