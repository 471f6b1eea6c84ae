/*
 * Builds the entity's model tree from a bundled JSON export and drives it with keyframe
 * animations. load opens the resource, reads the texture size and source hash, and hands the root
 * object to readPart. readPart recurses through the children, turning each exported cube into a
 * ModelPart.Cube whose six polygons are replaced by the exported quads, and wrapping any free-form
 * quads in a SurfaceMesh. Each part built is also registered by name in one shared bones map,
 * which the constructor keeps and setupAnim passes to the animation player every frame.
 * Construction fails unless the geometry's hash equals the animations' hash.
 */
package de.selrivik.gateway_of_doom.phoenixtest.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

/** Loads the Void Wing's geometry and checks it against the animations' export. */
public final class VoidwingModel extends EntityModel<VoidwingRenderer.State> {
    /**
     * Bundles what load produces, so the private constructor can pass the root to super() and
     * still keep the bone map and the hash.
     */
    private record Rig(ModelPart root, Map<String, ModelPart> bones, String sourceHash) { }

    /**
     * Each part by its exported name, root included, as filled by readPart.
     */
    private final Map<String, ModelPart> bones;

    public VoidwingModel() {
        this(load());
    }

    private VoidwingModel(Rig rig) {
        super(rig.root());
        this.bones = rig.bones();
        // Field initializers run right after super() returns, so animations is already built here;
        // a hash mismatch stops model creation instead of animating bones from another export.
        if (!rig.sourceHash().equals(animations.sourceHash)) {
            throw new IllegalStateException("Voidwing geometry and animations are from different exports");
        }
        // The root part is also in the map, so subtracting one logs the count without it.
        LogUtils.getLogger().info("VOIDWING_MODEL portal-v1 bones={} source={}", bones.size() - 1, rig.sourceHash());
    }

    private static Rig load() {
        try (InputStream input = VoidwingModel.class.getResourceAsStream("/assets/gateway_of_doom/leerenschwinge_test/leerenschwinge.json")) {
            if (input == null) throw new IllegalStateException("Voidwing geometry is missing");
            var bones = new LinkedHashMap<String, ModelPart>();
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            var textureSize = root.getAsJsonArray("texture_size");
            // texture_size holds width then height, and both are passed down to every cube.
            return new Rig(readPart(root, bones, textureSize.get(0).getAsInt(),
                    textureSize.get(1).getAsInt()), bones, root.get("source_sha256").getAsString());
        } catch (IOException exception) {
            throw new IllegalStateException("Voidwing geometry could not be read", exception);
        }
    }

    private static ModelPart readPart(JsonObject object, Map<String, ModelPart> bones,
                                      int textureWidth, int textureHeight) {
        var cubes = new ArrayList<ModelPart.Cube>();
        for (JsonElement value : object.getAsJsonArray("cubes")) {
            var faces = value.getAsJsonArray();
            // All six polygons of the built Cube are overwritten below, so the face count must
            // match exactly; each face also needs at least four vertices of five numbers (x, y, z,
            // u, v).
            if (faces.size() != 6) throw new IllegalArgumentException("Expected six cube faces");
            // Derive the local-space bounds from the exported quads; the polygons
            // themselves are then replaced with the exported vertices and UVs.
            float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (JsonElement faceElement : faces) {
                for (JsonElement v : faceElement.getAsJsonObject().getAsJsonArray("vertices")) {
                    for (int axis = 0; axis < 3; axis++) {
                        float coordinate = v.getAsJsonArray().get(axis).getAsFloat();
                        lo[axis] = Math.min(lo[axis], coordinate);
                        hi[axis] = Math.max(hi[axis], coordinate);
                    }
                }
            }
            // Sizes are the spans of the bounds, e.g. x from -2 to 3 gives a width of 5; the UVs
            // the Cube generates are discarded when its polygons are replaced.
            var cube = new ModelPart.Cube(0, 0,
                    lo[0], lo[1], lo[2], hi[0] - lo[0], hi[1] - lo[1], hi[2] - lo[2],
                    0, 0, 0, false, textureWidth, textureHeight, EnumSet.allOf(Direction.class));
            for (int index = 0; index < 6; index++) {
                var face = faces.get(index).getAsJsonObject();
                var vertices = new ModelPart.Vertex[4];
                for (int i = 0; i < 4; i++) {
                    var v = face.getAsJsonArray("vertices").get(i).getAsJsonArray();
                    vertices[i] = new ModelPart.Vertex(floatAt(v, 0), floatAt(v, 1), floatAt(v, 2),
                            floatAt(v, 3), floatAt(v, 4));
                }
                var normal = face.getAsJsonArray("normal");
                // Polygon order follows the face order in the export, and the exported normal is
                // kept as given.
                cube.polygons[index] = new ModelPart.Polygon(vertices,
                        new org.joml.Vector3f(floatAt(normal, 0), floatAt(normal, 1), floatAt(normal, 2)));
            }
            cubes.add(cube);
        }
        // Free-form quads are attached to this part and drawn with its pose.
        if (object.has("surfaces")) {
            cubes.add(new SurfaceMesh(object.getAsJsonArray("surfaces")));
        }
        var children = new LinkedHashMap<String, ModelPart>();
        // Children are read depth-first, so a child enters bones before its parent does; a
        // repeated name keeps only the part put last.
        for (JsonElement value : object.getAsJsonArray("children")) {
            var child = value.getAsJsonObject();
            children.put(child.get("name").getAsString(), readPart(child, bones, textureWidth, textureHeight));
        }
        var part = new ModelPart(cubes, children);
        var offset = object.getAsJsonArray("offset");
        var pose = PartPose.offset(floatAt(offset, 0), floatAt(offset, 1), floatAt(offset, 2));
        // The offset becomes both the stored initial pose and the current pose.
        part.setInitialPose(pose);
        part.loadPose(pose);
        bones.put(object.get("name").getAsString(), part);
        return part;
    }

    /** Bakes the exporter's quad list once, then replays it. */
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;
        private final GatewaySurfaceMesh cached;

        SurfaceMesh(com.google.gson.JsonArray surfaces) {
            // An empty box with no faces; its only output is what compile draws.
            super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class));
            // Each quad is four vertices of eight floats, e.g. 10 quads need 320 floats.
            this.vertices = new float[surfaces.size() * 4 * 8];
            int offset = 0;
            for (JsonElement entry : surfaces) {
                var face = entry.getAsJsonArray();
                if (face.size() != 4) {
                    throw new IllegalArgumentException("Expected a mesh quad");
                }
                for (JsonElement entryVertex : face) {
                    var vertex = entryVertex.getAsJsonArray();
                    if (vertex.size() != 8) {
                        throw new IllegalArgumentException("Expected position, UV and normal");
                    }
                    for (int j = 0; j < 8; j++) {
                        float value = vertex.get(j).getAsFloat();
                        // NaN and infinity are rejected at load time rather than reaching the
                        // mesh.
                        if (!Float.isFinite(value)) {
                            throw new IllegalArgumentException("Non-finite mesh vertex");
                        }
                        this.vertices[offset++] = value;
                    }
                }
            }
            // Built once from the filled array and reused on every draw.
            this.cached = new GatewaySurfaceMesh(this.vertices);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer,
                            int packedLight, int packedOverlay, int color) {
            // Skips the Cube's own polygons and draws the cached mesh with the part's current
            // pose.
            cached.draw(pose, buffer, packedLight, packedOverlay, color);
        }
    }

    private static float floatAt(JsonArray array, int index) {
        return array.get(index).getAsFloat();
    }

    private final BlockbenchAnimations animations = new BlockbenchAnimations();

    @Override
    public void setupAnim(VoidwingRenderer.State state) {
        super.setupAnim(state);
        // The base setup runs first, then the animation player writes into the named bones.
        animations.apply(bones, state);
    }
}
