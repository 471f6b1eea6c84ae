/*
 * Replaces the vanilla creeper geometry with a per-variant model read from a bundled JSON file,
 * while staying a CreeperModel so the creeper renderer and its charged layer can use it. load
 * chooses the file by variant name, and readPart builds the part tree recursively. Each JSON
 * cube's six explicit faces become a ModelPart.Cube, and optional free-form quads become a
 * SurfaceMesh. Every built part goes into a name-keyed map that animate resets each frame before
 * turning the head and swinging four leg bones looked up by name.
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
import net.minecraft.client.model.monster.creeper.CreeperModel;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

public final class CreeperVariantModel extends CreeperModel {
    /**
     * Every part built from the JSON, by name and including root. The six empty parts added under
     * root are not in it, so animate never touches them.
     */
    private final Map<String, ModelPart> bones;

    private record Rig(ModelPart root, Map<String, ModelPart> bones, String sourceHash) {}

    public CreeperVariantModel(String variant) {
        this(load(variant));
    }

    private CreeperVariantModel(Rig rig) {
        super(rig.root);
        this.bones = rig.bones;
    }

    /**
     * The variant string becomes part of the resource path. texture_size supplies the width and
     * height given to every cube.
     */
    private static Rig load(String variant) {
        try (InputStream input = CreeperVariantModel.class.getResourceAsStream(
                "/assets/gateway_of_doom/models/entity/" + variant + ".json"
        )) {
            if (input == null) {
                throw new IllegalStateException("Creeper variant geometry is missing");
            }
            LinkedHashMap<String, ModelPart> bones = new LinkedHashMap<>();
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)
            ).getAsJsonObject();
            JsonArray size = json.getAsJsonArray("texture_size");
            return new Rig(
                    readPart(
                            json, bones, size.get(0).getAsInt(), size.get(1).getAsInt()
                    ), bones, json.get("source_sha256").getAsString()
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Creeper variant geometry could not be read", exception);
        }
    }

    /**
     * Registers each part after its children, so a repeated name keeps the part built last. The
     * keys cubes, children, offset, rotation and name are required; surfaces is optional.
     */
    private static ModelPart readPart(
            JsonObject object,
            Map<String, ModelPart> bones,
            int textureWidth,
            int textureHeight
    ) {
        ArrayList<ModelPart.Cube> cubes = new ArrayList<>();
        for (JsonElement value : object.getAsJsonArray("cubes")) {
            JsonArray faces = value.getAsJsonArray();
            if (faces.size() != 6) {
                throw new IllegalArgumentException("Expected six cube faces");
            }
            // Bounding box over all face vertices; x values from -4 to 4 give origin -4 and width
            // 8.
            float[] min = {
                    Float.MAX_VALUE, Float.MAX_VALUE,
                    Float.MAX_VALUE
            };
            float[] max = {
                    -Float.MAX_VALUE, -Float.MAX_VALUE,
                    -Float.MAX_VALUE
            };
            for (JsonElement faceEntry : faces) {
                for (JsonElement vertexEntry : faceEntry.getAsJsonObject()
                        .getAsJsonArray("vertices")) {
                    for (int axis = 0; axis < 3; axis++) {
                        float coordinate = vertexEntry.getAsJsonArray().get(axis).getAsFloat();
                        min[axis] = Math.min(min[axis], coordinate);
                        max[axis] = Math.max(max[axis], coordinate);
                    }
                }
            }
            // The box only supplies bounds. The loop below overwrites polygons slot i with JSON
            // face i, so the file's own vertices, UVs and normals are what get drawn.
            ModelPart.Cube cube = new ModelPart.Cube(
                    0, 0, min[0], min[1], min[2],
                    max[0] - min[0], max[1] - min[1], max[2] - min[2],
                    0f, 0f, 0f, false, textureWidth, textureHeight,
                    EnumSet.allOf(Direction.class)
            );
            for (int index = 0; index < 6; index++) {
                JsonObject face = faces.get(index).getAsJsonObject();
                ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
                for (int i = 0; i < 4; i++) {
                    // Each vertex array is read as x, y, z, u, v.
                    JsonArray vertex = face.getAsJsonArray("vertices").get(i).getAsJsonArray();
                    vertices[i] = new ModelPart.Vertex(
                            readFloat(vertex, 0), readFloat(vertex, 1), readFloat(vertex, 2),
                            readFloat(vertex, 3), readFloat(vertex, 4)
                    );
                }
                JsonArray normal = face.getAsJsonArray("normal");
                cube.polygons[index] = new ModelPart.Polygon(
                        vertices,
                        new Vector3f(readFloat(normal, 0), readFloat(normal, 1), readFloat(normal, 2))
                );
            }
            cubes.add(cube);
        }
        if (object.has("surfaces")) {
            cubes.add(new SurfaceMesh(object.getAsJsonArray("surfaces")));
        }
        LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
        for (JsonElement value : object.getAsJsonArray("children")) {
            JsonObject child = value.getAsJsonObject();
            children.put(
                    child.get("name").getAsString(),
                    readPart(child, bones, textureWidth, textureHeight)
            );
        }
        if (object.get("name").getAsString().equals("root")) {
            // Empty stand-ins for the parts the vanilla creeper model looks up
            for (String name : List.of(
                    "head", "body", "right_hind_leg", "left_hind_leg",
                    "right_front_leg", "left_front_leg"
            )) {
                // These are put after the JSON children, so a JSON child of root with one of these
                // names is replaced by an empty part.
                children.put(name, new ModelPart(List.of(), Map.of()));
            }
        }
        ModelPart part = new ModelPart(cubes, children);
        JsonArray offset = object.getAsJsonArray("offset");
        // Rotation is part of the initial pose because animate returns to it through resetPose
        // before adding motion.
        PartPose pose = PartPose.offsetAndRotation(
                readFloat(offset, 0), readFloat(offset, 1), readFloat(offset, 2),
                readFloat(object.getAsJsonArray("rotation"), 0),
                readFloat(object.getAsJsonArray("rotation"), 1),
                readFloat(object.getAsJsonArray("rotation"), 2)
        );
        part.setInitialPose(pose);
        part.loadPose(pose);
        bones.put(object.get("name").getAsString(), part);
        return part;
    }

    /**
     * Same layout as the mesh in the Cinder Wraith model: eight floats per vertex (position, UV,
     * normal), four vertices per quad, and an empty base box.
     */
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;

        SurfaceMesh(JsonArray surfaces) {
            super(
                    0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    false, 1.0f, 1.0f, EnumSet.noneOf(Direction.class)
            );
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
                pose.pose().transformPosition(
                        vertices[i] / 16.0f, vertices[i + 1] / 16.0f,
                        vertices[i + 2] / 16.0f, position
                );
                normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                pose.transformNormal(normal, normal);
                builder.addVertex(
                        position.x, position.y, position.z, color,
                        vertices[i + 3], vertices[i + 4], overlay, light,
                        normal.x, normal.y, normal.z
                );
            }
        }
    }

    /**
     * A missing index or a non-numeric element ends in a runtime exception.
     */
    private static float readFloat(JsonArray array, int index) {
        return array.get(index).getAsFloat();
    }

    /**
     * resetPose on every bone restores the pose set in readPart, so the additions below start from
     * rest each frame instead of piling up. Missing bones are skipped.
     */
    private void animate(float walk, float amount, float yaw, float pitch) {
        bones.values().forEach(ModelPart::resetPose);
        ModelPart head = bones.get("design_head");
        if (head != null) {
            // 0.017453292 is π/180, so 30 degrees of pitch adds about 0.52 radians.
            head.xRot += pitch * 0.017453292f;
            head.yRot += yaw * 0.017453292f;
        }
        // Diagonal legs share a sign and swing as pairs. At walk position 0 and speed 0.5, stride
        // is cos(0) * 1.4 * 0.5 = 0.7, so hind right and front left get +0.7 and the other two get
        // -0.7.
        float stride = (float) Math.cos(walk * 0.6662f) * 1.4f * amount;
        leg("design_hind_right", stride);
        leg("design_front_left", stride);
        leg("design_hind_left", -stride);
        leg("design_front_right", -stride);
    }

    private void leg(String name, float angle) {
        ModelPart part = bones.get(name);
        if (part != null) {
            part.xRot += angle;
        }
    }

    @Override
    public void setupAnim(CreeperRenderState state) {
        animate(state.walkAnimationPos, state.walkAnimationSpeed, state.yRot, state.xRot);
    }
}
