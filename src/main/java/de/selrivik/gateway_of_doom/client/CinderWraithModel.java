/*
 * Loads the Cinder Wraith geometry from a bundled JSON resource into a tree of model parts, then
 * poses that tree each frame from the renderer state. load reads the file, and readPart walks the
 * JSON recursively, filling one name-keyed map with the built parts and another with each bone's
 * raw JSON. animate reads those JSON entries back as the rest pose. SurfaceMesh writes a bone's
 * free-form quads straight to the vertex consumer. The constructor throws unless the geometry's
 * source hash equals the one held by the animation set.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.entity.CinderWraithEntity;

import java.io.IOException;
import java.io.InputStream;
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

public final class CinderWraithModel extends EntityModel<CinderWraithRenderer.State> {
    private final ModelPart modelRoot;
    /**
     * Every bone by name, inserted by readPart after its children, so parents follow their
     * children and root comes last.
     */
    private final Map<String, ModelPart> bones;
    /**
     * Raw JSON per bone name; its offset, quaternion and scale arrays are the rest pose that
     * animate writes back at the start of every frame.
     */
    private final Map<String, JsonObject> bases;
    private final CinderWraithAnimations animations = new CinderWraithAnimations();

    private record Rig(ModelPart root, Map<String, ModelPart> bones, Map<String, JsonObject> bases, String sourceHash) {}

    public CinderWraithModel() {
        this(load());
    }

    private CinderWraithModel(Rig rig) {
        super(rig.root);
        this.modelRoot = rig.root;
        this.bones = rig.bones;
        this.bases = rig.bases;
        if (!rig.sourceHash.equals(animations.sourceHash
        )) {
            throw new IllegalStateException("Cinder Wraith geometry/animation export mismatch");
        }
    }

    /**
     * The stream is closed by try-with-resources, and both a missing resource and an IOException
     * end as IllegalStateException.
     */
    private static Rig load() {
        try (InputStream input = CinderWraithModel.class.getResourceAsStream(
                "/assets/gateway_of_doom/models/entity/cinder_wraith.json"
        )) {
            if (input == null) {
                throw new IllegalStateException("Cinder Wraith geometry is missing");
            }
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            LinkedHashMap<String, ModelPart> bones = new LinkedHashMap<>();
            LinkedHashMap<String, JsonObject> bases = new LinkedHashMap<>();
            return new Rig(
                    readPart(json, bones, bases), bones, bases,
                    json.get("source_sha256").getAsString()
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Cinder Wraith geometry import failed", exception);
        }
    }

    /**
     * Builds a bone's quads, then its children, then the part itself, and registers it only
     * afterwards. The keys surfaces, children, offset and name must be present, and a repeated
     * name overwrites the earlier entry in both maps.
     */
    private static ModelPart readPart(
            JsonObject data,
            Map<String, ModelPart> bones,
            Map<String, JsonObject> bases
    ) {
        ArrayList<ModelPart.Cube> meshes = new ArrayList<>();
        // An empty surfaces array gives a part with no cubes rather than an empty SurfaceMesh.
        if (!data.getAsJsonArray("surfaces").isEmpty()) {
            meshes.add(new SurfaceMesh(data.getAsJsonArray("surfaces")));
        }
        LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("children")) {
            JsonObject child = element.getAsJsonObject();
            children.put(child.get("name").getAsString(), readPart(child, bones, bases));
        }
        ModelPart part = new ModelPart(meshes, children);
        JsonArray offset = data.getAsJsonArray("offset");
        // Only the offset goes into the initial pose; rotation and scale are applied from the JSON
        // in animate.
        PartPose pose = PartPose.offset(
                offset.get(0).getAsFloat(), offset.get(1).getAsFloat(),
                offset.get(2).getAsFloat()
        );
        // setInitialPose records the pose, and loadPose applies it now, so the part is placed
        // before the first setupAnim.
        part.setInitialPose(pose);
        part.loadPose(pose);
        String name = data.get("name").getAsString();
        bones.put(name, part);
        bases.put(name, data);
        return part;
    }

    /**
     * Stores quads as a flat array with eight floats per vertex (position x, y, z, then u, v, then
     * normal x, y, z) and four vertices per quad. The zero-sized base box with no directions draws
     * nothing itself.
     */
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;

        SurfaceMesh(JsonArray surfaces) {
            super(
                    0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    false, 1.0f, 1.0f, EnumSet.noneOf(Direction.class)
            );
            // Three quads need 3 * 4 * 8 = 96 floats, and the size checks below keep the write
            // offset within that length.
            vertices = new float[surfaces.size() * 4 * 8];
            int offset = 0;
            for (JsonElement entry : surfaces) {
                JsonArray face = entry.getAsJsonArray();
                if (face.size() != 4) {
                    throw new IllegalArgumentException("Expected a mesh quad");
                }
                for (JsonElement entryVertex : face) {
                    JsonArray vertex = entryVertex.getAsJsonArray();
                    if (vertex.size() != 8) {
                        throw new IllegalArgumentException("Expected position, UV and normal");
                    }
                    for (int j = 0; j < 8; j++) {
                        float value = vertex.get(j).getAsFloat();
                        if (!Float.isFinite(value)) {
                            throw new IllegalArgumentException("Non-finite mesh vertex");
                        }
                        vertices[offset++] = value;
                    }
                }
            }
        }

        public void compile(
                PoseStack.Pose pose,
                VertexConsumer builder,
                int light,
                int overlay,
                int color
        ) {
            Vector3f position = new Vector3f();
            Vector3f normal = new Vector3f();
            for (int i = 0; i < vertices.length; i += 8) {
                // Positions are divided by 16, so x = 8 in the file becomes 0.5 before the pose
                // transform; light, overlay and color pass through unchanged.
                pose.pose().transformPosition(
                        vertices[i] / 16.0f, vertices[i + 1] / 16.0f,
                        vertices[i + 2] / 16.0f, position
                );
                normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                pose.transformNormal(normal, normal);
                builder.addVertex(
                        position.x, position.y, position.z, color,
                        vertices[i + 3], vertices[i + 4],
                        overlay, light, normal.x, normal.y, normal.z
                );
            }
        }
    }

    /**
     * Restores every bone to its JSON rest pose, then lets exactly one clip add motion: death wins
     * over attack, and attack wins over walk or idle. Tick counts become seconds through division
     * by 20, so death tick 10 plays the death clip at 0.5.
     */
    private void animate(
            float age, float walk, float speed, int action,
            float actionTick, float death, float yaw, float pitch
    ) {
        for (Map.Entry<String, ModelPart> entry : bones.entrySet()) {
            ModelPart part = entry.getValue();
            JsonObject data = bases.get(entry.getKey());
            float[] offset = CinderWraithAnimations.array(data.getAsJsonArray("offset"));
            part.x = offset[0];
            part.y = offset[1];
            part.z = offset[2];
            CinderWraithAnimations.rotation(
                    part, CinderWraithAnimations.array(data.getAsJsonArray("quaternion"))
            );
            float[] scale = CinderWraithAnimations.array(data.getAsJsonArray("scale"));
            part.xScale = scale[0];
            part.yScale = scale[1];
            part.zScale = scale[2];
        }
        if (death > 0.0f) {
            animations.apply(bones, "death", death / 20.0f, false);
        } else if (action == CinderWraithEntity.ATTACK) {
            animations.apply(bones, "attack", actionTick / 20.0f * CinderWraithEntity.ATTACK_ANIMATION_SPEED, false);
        } else {
            // Above a limb speed of 0.025, walk runs on limb position, so 20 gives 1.5. Otherwise
            // idle runs on age, so 40 ticks give 2.0. Only this branch passes true as the last
            // argument.
            animations.apply(bones, speed > 0.025f ? "walk" : "idle", speed > 0.025f ? walk * 0.075f : age / 20.0f, true);
            // This branch needs a bone named head. Yaw and pitch arrive in degrees and are added
            // in radians on top of the clip, so 90 degrees adds π/2.
            ModelPart head = bones.get("head");
            head.yRot += yaw * (float) Math.PI / 180.0f;
            head.xRot += pitch * (float) Math.PI / 180.0f;
        }
    }

    @Override
    public void setupAnim(CinderWraithRenderer.State state) {
        // The superclass call runs first, so animate writes the final bone values.
        super.setupAnim(state);
        animate(
                state.ageInTicks, state.walkAnimationPos, state.walkAnimationSpeed,
                state.action, state.actionTick, state.deathTick, state.yRot, state.xRot
        );
    }
}
