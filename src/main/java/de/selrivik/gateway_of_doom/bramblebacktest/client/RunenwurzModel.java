/*
 * Builds the entity model's part tree from a JSON geometry resource and hands posing to the
 * animation player each frame. load parses the file, optionally rewrites every UV for the stone
 * variant, then readPart walks the nodes recursively. Each cube's six faces keep the file's
 * vertices, UVs and normals, free-form quad surfaces become a SurfaceMesh, and each part is
 * recorded by name in bones. The constructor refuses geometry whose source hash differs from the
 * animations', and setupAnim passes the bone map and render state to apply.
 */
package de.selrivik.gateway_of_doom.bramblebacktest.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import de.selrivik.gateway_of_doom.client.GatewaySurfaceMesh;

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

public final class RunenwurzModel extends EntityModel<RunenwurzRenderer.State> {
    private record Rig(ModelPart root,
                       Map<String, ModelPart> bones, String sourceHash) {
    }

    /**
     * A cube with no box and no faces that carries an arbitrary quad mesh through ModelPart
     * rendering; compile draws the prebuilt mesh instead of polygons.
     */
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;
        private final GatewaySurfaceMesh cached;

        SurfaceMesh(JsonArray quads) {
            super(0, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                    0.0F, 0.0F, 0.0F, false, 1.0F, 1.0F, EnumSet.noneOf(Direction.class));
            // Eight floats per vertex and four vertices per quad, so three quads fill 96 floats; a
            // wrong count or non-finite value fails the load.
            vertices = new float[quads.size() * 4 * 8];
            int offset = 0;
            for (JsonElement element : quads) {
                JsonArray quad = element.getAsJsonArray();
                if (quad.size() != 4) {
                    throw new IllegalArgumentException("Expected a mesh quad");
                }
                for (JsonElement vertex : quad) {
                    JsonArray values = vertex.getAsJsonArray();
                    if (values.size() != 8) {
                        throw new IllegalArgumentException("Expected position, UV and normal");
                    }
                    for (int index = 0; index < 8; ++index) {
                        float value = values.get(index).getAsFloat();
                        if (!Float.isFinite(value)) {
                            throw new IllegalArgumentException("Non-finite mesh vertex");
                        }
                        vertices[offset++] = value;
                    }
                }
            }
            cached = new GatewaySurfaceMesh(vertices);
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                            int packedLight, int packedOverlay, int color) {
            cached.draw(pose, vertexConsumer, packedLight, packedOverlay, color);
        }
    }

    private final Map<String, ModelPart> bones;

    public RunenwurzModel() {
        this(load(false));
    }

    public RunenwurzModel(boolean stone) {
        this(load(stone));
    }

    private RunenwurzModel(Rig rig) {
        super(rig.root);
        this.bones = rig.bones;
        // The animations field initializer runs right after super returns, so it is already parsed
        // here; geometry and animations must come from the same export or construction throws.
        if (!rig.sourceHash.equals(animations.sourceHash)) {
            throw new IllegalStateException(
                    "Runenwurz geometry and animations are from different exports");
        }
        LogUtils.getLogger().info("RUNENWURZ_MODEL portal-v1 bones={} source={}",
                bones.size() - 1, rig.sourceHash);
    }

    private static Rig load(boolean stone) {
        try (InputStream input = RunenwurzModel.class.getResourceAsStream(
                "/assets/gateway_of_doom/runenwurz_test/runenwurz.json")) {
            if (input == null) {
                throw new IllegalStateException("Runenwurz geometry is missing");
            }
            Map<String, ModelPart> bones = new LinkedHashMap<>();
            JsonObject source = JsonParser.parseReader(new InputStreamReader(
                    input, StandardCharsets.UTF_8)).getAsJsonObject();
            // The rewrite edits the parsed JSON, so it must run before readPart reads the
            // vertices.
            if (stone) {
                stoneUvs(source);
            }
            JsonArray size = source.getAsJsonArray("texture_size");
            ModelPart root = readPart(source, bones,
                    size.get(0).getAsInt(), size.get(1).getAsInt());
            return new Rig(root, bones, source.get("source_sha256").getAsString());
        } catch (IOException exception) {
            throw new IllegalStateException("Runenwurz geometry could not be read",
                    exception);
        }
    }

    /**
     * Walks the same tree as readPart, so every node needs "cubes" and "children" arrays here too.
     */
    private static void stoneUvs(JsonObject node) {
        for (JsonElement cubeElement : node.getAsJsonArray("cubes")) {
            for (JsonElement faceElement : cubeElement.getAsJsonArray()) {
                remap(faceElement.getAsJsonObject().getAsJsonArray("vertices"));
            }
        }
        if (node.has("surfaces")) {
            for (JsonElement faceElement : node.getAsJsonArray("surfaces")) {
                remap(faceElement.getAsJsonArray());
            }
        }
        for (JsonElement child : node.getAsJsonArray("children")) {
            stoneUvs(child.getAsJsonObject());
        }
    }

    /**
     * Gives a face's first four vertices the whole texture's corners in the order (0,0), (1,0),
     * (1,1), (0,1) by overwriting entries 3 and 4, which readPart and SurfaceMesh read as U and V.
     */
    private static void remap(JsonArray face) {
        float[][] uv = {{0.0F, 0.0F}, {1.0F, 0.0F}, {1.0F, 1.0F}, {0.0F, 1.0F}};
        for (int index = 0; index < 4; ++index) {
            JsonArray vertex = face.get(index).getAsJsonArray();
            vertex.set(3, new JsonPrimitive(uv[index][0]));
            vertex.set(4, new JsonPrimitive(uv[index][1]));
        }
    }

    private static ModelPart readPart(JsonObject object, Map<String, ModelPart> bones,
                                      int textureWidth, int textureHeight) {
        ArrayList<ModelPart.Cube> cubes = new ArrayList<>();
        for (JsonElement cubeElement : object.getAsJsonArray("cubes")) {
            JsonArray faces = cubeElement.getAsJsonArray();
            if (faces.size() != 6) {
                throw new IllegalArgumentException("Expected six cube faces");
            }
            // The box bounds are the extremes of all face vertices, e.g. x spanning -2 to 3 gives
            // origin -2 and width 5; the constructor needs them, but its own polygons are then
            // replaced.
            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (JsonElement faceElement : faces) {
                for (JsonElement vertexElement : faceElement.getAsJsonObject().getAsJsonArray("vertices")) {
                    for (int axis = 0; axis < 3; ++axis) {
                        float value = vertexElement.getAsJsonArray().get(axis).getAsFloat();
                        min[axis] = Math.min(min[axis], value);
                        max[axis] = Math.max(max[axis], value);
                    }
                }
            }
            ModelPart.Cube cube = new ModelPart.Cube(0, 0, min[0], min[1], min[2],
                    max[0] - min[0], max[1] - min[1], max[2] - min[2],
                    0.0F, 0.0F, 0.0F, false, textureWidth, textureHeight,
                    EnumSet.allOf(Direction.class));
            // Faces fill the six polygon slots in file order.
            for (int index = 0; index < 6; ++index) {
                JsonObject face = faces.get(index).getAsJsonObject();
                ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
                for (int vertex = 0; vertex < 4; ++vertex) {
                    JsonArray value = face.getAsJsonArray("vertices").get(vertex)
                            .getAsJsonArray();
                    // Position and UV are used as stored; the normal comes from the face's
                    // "normal" array rather than being computed.
                    vertices[vertex] = new ModelPart.Vertex(f(value, 0), f(value, 1),
                            f(value, 2), f(value, 3), f(value, 4));
                }
                JsonArray normal = face.getAsJsonArray("normal");
                cube.polygons[index] = new ModelPart.Polygon(vertices,
                        new Vector3f(f(normal, 0), f(normal, 1), f(normal, 2)));
            }
            cubes.add(cube);
        }
        if (object.has("surfaces")) {
            cubes.add(new SurfaceMesh(object.getAsJsonArray("surfaces")));
        }
        Map<String, ModelPart> children = new LinkedHashMap<>();
        // Children are built and registered before this part, so bones fills deepest-first and a
        // parent whose name repeats a descendant's replaces it in the map.
        for (JsonElement childElement : object.getAsJsonArray("children")) {
            JsonObject child = childElement.getAsJsonObject();
            children.put(child.get("name").getAsString(),
                    readPart(child, bones, textureWidth, textureHeight));
        }
        ModelPart part = new ModelPart(cubes, children);
        JsonArray offset = object.getAsJsonArray("offset");
        // Only an offset is read, so the initial rotation is zero; loadPose makes it the live
        // pose.
        PartPose pose = PartPose.offset(f(offset, 0), f(offset, 1), f(offset, 2));
        part.setInitialPose(pose);
        part.loadPose(pose);
        bones.put(object.get("name").getAsString(), part);
        return part;
    }

    private static float f(JsonArray array, int index) {
        return array.get(index).getAsFloat();
    }

    private final BlockbenchAnimations animations = new BlockbenchAnimations();

    @Override
    public void setupAnim(RunenwurzRenderer.State state) {
        super.setupAnim(state);
        // Runs after super.setupAnim; apply adds position offsets to the parts' current values
        // rather than assigning them.
        animations.apply(bones, state);
    }
}
