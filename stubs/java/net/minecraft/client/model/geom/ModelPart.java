// Stand-in for Minecraft's ModelPart: a real tree of posed parts with cubes that emit their quads.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = yScale = zScale = 1;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>(List.of(this));
        children.values().forEach(child -> parts.addAll(child.getAllParts()));
        return parts;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void translateAndRotate(PoseStack stack) {
        stack.translate(x / 16, y / 16, z / 16);
        if (xRot != 0 || yRot != 0 || zRot != 0) stack.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) stack.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack stack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible) return;
        stack.pushPose();
        translateAndRotate(stack);
        for (Cube cube : cubes) cube.compile(stack.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(stack, consumer, light, overlay, color);
        stack.popPose();
    }

    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    public static class Cube {
        private static final List<String> FACES = List.of("DOWN", "UP", "NORTH", "SOUTH", "WEST", "EAST");
        private static final int[][] CORNERS = {{5, 4, 0, 1}, {3, 2, 6, 7}, {1, 0, 2, 3}, {4, 5, 7, 6}, {0, 4, 6, 2}, {5, 1, 3, 7}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        public final Polygon[] polygons;

        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float growX, float growY,
                float growZ, boolean mirror, float texWidth, float texHeight, Set<Direction> faces) {
            float x0 = x - growX, x1 = x + w + growX;
            // With mirror set, only the x bounds swap in this stub; Minecraft's cube also reverses
            // each face's vertex order and flips its normal on x.
            if (mirror) {
                float swap = x0;
                x0 = x1;
                x1 = swap;
            }
            float[] xs = {x0, x1}, ys = {y - growY, y + h + growY}, zs = {z - growZ, z + d + growZ};
            float[] u0 = {d, d + w, d, 2 * d + w, 0, d + w}, du = {w, w, w, w, d, d};
            float[] v0 = {0, 0, d, d, d, d}, dv = {d, d, h, h, h, h};
            polygons = new Polygon[faces.size()];
            int index = 0;
            for (Direction direction : faces) {
                int f = FACES.indexOf(direction.name());
                float ua = (u + u0[f]) / texWidth, ub = (u + u0[f] + du[f]) / texWidth;
                float va = (v + v0[f]) / texHeight, vb = (v + v0[f] + dv[f]) / texHeight;
                float[][] uvs = {{ub, va}, {ua, va}, {ua, vb}, {ub, vb}};
                Vertex[] vertices = new Vertex[4];
                for (int i = 0; i < 4; i++) {
                    int c = CORNERS[f][i];
                    vertices[i] = new Vertex(xs[c & 1], ys[c >> 1 & 1], zs[c >> 2 & 1], uvs[i][0], uvs[i][1]);
                }
                polygons[index++] = new Polygon(vertices, new Vector3f(NORMALS[f]));
            }
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Vector3f position = new Vector3f(), normal = new Vector3f();
            for (Polygon polygon : polygons) {
                pose.transformNormal(polygon.normal(), normal);
                for (Vertex vertex : polygon.vertices()) {
                    pose.pose().transformPosition(vertex.x() / 16, vertex.y() / 16, vertex.z() / 16, position);
                    consumer.addVertex(position.x, position.y, position.z, color, vertex.u(), vertex.v(), overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
