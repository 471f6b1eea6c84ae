/*
 * Draws a web entity as three crossed vertical quads plus a flat floor quad, all textured with the
 * vanilla cobweb image. The constructor builds the mesh parts once. extractRenderState copies age,
 * remaining hits and the fiery flag from the entity each frame, and submit turns them into a
 * growing height and a colour tint. SurfaceMesh holds raw quad vertices read from JSON and writes
 * them straight to the vertex consumer instead of generating box faces.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.entity.SpiderWebEntity;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

import org.joml.Vector3f;

public final class SpiderWebRenderer extends EntityRenderer<SpiderWebEntity, SpiderWebRenderer.State> {
    private static final Identifier WEB_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/block/cobweb.png");
    private final Model.Simple model;

    /**
     * Per-frame snapshot filled by extractRenderState. Age is in ticks with the partial tick
     * added, so growth stays smooth between ticks.
     */
    public static final class State extends EntityRenderState {
        float age;
        int remaining;
        boolean fiery;
    }

    public SpiderWebRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        // Angles 0, π/3 and 2π/3 around Y give three planes that meet at the centre, 60 degrees
        // apart; the map keys only need to be unique.
        for (int i = 0; i < 3; i++) parts.put("web" + i, plane((float) (i * Math.PI / 3.0D)));
        parts.put("floor", floor());
        this.model = new Model.Simple(new ModelPart(List.of(), parts), RenderTypes::entityCutout);
    }

    private static ModelPart floor() {
        // Two 24-by-24 quads at height 0.64 with opposite winding and opposite normals (up and
        // down), so the floor shows from both sides; after the division by 16 in compile it spans
        // 1.5 blocks.
        JsonArray faces = JsonParser.parseString("[[[-12,0.64,-12,0,0,0,1,0],[-12,0.64,12,0,1,0,1,0],[12,0.64,12,1,1,0,1,0],[12,0.64,-12,1,0,0,1,0]],[[12,0.64,-12,1,0,0,-1,0],[12,0.64,12,1,1,0,-1,0],[-12,0.64,12,0,1,0,-1,0],[-12,0.64,-12,0,0,0,-1,0]]]").getAsJsonArray();
        return new ModelPart(List.of(new SurfaceMesh(faces)), Map.of());
    }

    private static ModelPart plane(float angle) {
        // One quad 24 wide and 32 tall in the XY plane, repeated with reversed order and normal so
        // it is visible from either side: 1.5 by 2 blocks after scaling.
        JsonArray faces = JsonParser.parseString("[[[-12,0,0,0,1,0,0,1],[12,0,0,1,1,0,0,1],[12,32,0,1,0,0,0,1],[-12,32,0,0,0,0,0,1]],[[-12,32,0,0,0,0,0,-1],[12,32,0,1,0,0,0,-1],[12,0,0,1,1,0,0,-1],[-12,0,0,0,1,0,0,-1]]]").getAsJsonArray();
        ModelPart part = new ModelPart(List.of(new SurfaceMesh(faces)), Map.of());
        part.setInitialPose(PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, angle, 0.0F));
        // Setting the initial pose alone does not change the live rotation; loadPose copies it
        // into the part so the angle takes effect when rendering.
        part.loadPose(part.getInitialPose());
        return part;
    }

    public State createRenderState() { return new State(); }

    public void extractRenderState(SpiderWebEntity e, State state, float partial) {
        super.extractRenderState(e, state, partial);
        state.age = e.tickCount + partial;
        state.remaining = e.hitsRemaining();
        state.fiery = e.isFiery();
    }

    public void submit(State state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
        stack.pushPose();
        // Height grows linearly over the first four ticks: age 2 gives a vertical scale of 0.5,
        // and from age 4 on it stays at 1.
        float growth = Math.clamp(state.age / 4.0F, 0.0F, 1.0F);
        stack.scale(1.0F, growth, 1.0F);
        // Each hit used up darkens the tint by 32: 3 remaining gives 255, 1 remaining gives 191.
        int shade = 255 - (3 - state.remaining) * 32;
        // Fiery webs keep red at shade, lower green to two thirds and blue to a quarter (shade 191
        // gives 191, 127, 47); other webs get three equal grey channels. Alpha is full in both
        // cases.
        int color = state.fiery ? 0xFF000000 | shade << 16 | (shade * 2 / 3) << 8 | shade / 4 : 0xFF000000 | shade << 16 | shade << 8 | shade;
        // The explicit render type binds the cobweb texture, overriding the type given to
        // Model.Simple; cutout drops transparent texels instead of blending them.
        collector.submitModel(model, Unit.INSTANCE, stack, RenderTypes.entityCutout(WEB_TEXTURE), state.lightCoords, OverlayTexture.NO_OVERLAY, color, null, state.outlineColor);
        // Popping before super.submit keeps the vertical scale from affecting anything the base
        // renderer submits.
        stack.popPose();
        super.submit(state, stack, collector, camera);
    }

    // Quads of four vertices, each vertex stored as x, y, z, u, v, nx, ny, nz
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;

        SurfaceMesh(JsonArray surfaces) {
            // A zero-size cube with no visible directions, so the inherited box yields no faces;
            // only compile below emits geometry.
            super(0, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, false, 1.0F, 1.0F, EnumSet.noneOf(Direction.class));
            // Each face holds four vertices of eight floats, so the buffer is sized exactly. The
            // checks below reject any other shape, and any non-finite value, with
            // IllegalArgumentException, so bad data fails at construction rather than at draw
            // time.
            this.vertices = new float[surfaces.size() * 4 * 8];
            int offset = 0;
            for (JsonElement entry : surfaces) {
                JsonArray face = entry.getAsJsonArray();
                if (face.size() != 4) throw new IllegalArgumentException("Expected a mesh quad");
                for (JsonElement entryVertex : face) {
                    JsonArray vertex = entryVertex.getAsJsonArray();
                    if (vertex.size() != 8) throw new IllegalArgumentException("Expected position, UV and normal");
                    for (int j = 0; j < 8; j++) {
                        float value = vertex.get(j).getAsFloat();
                        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite mesh vertex");
                        this.vertices[offset++] = value;
                    }
                }
            }
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) {
            Vector3f position = new Vector3f(), normal = new Vector3f();
            for (int i = 0; i < vertices.length; i += 8) {
                // Positions are in pixels and are divided by 16 to get block units; UVs are passed
                // through unchanged.
                pose.pose().transformPosition(vertices[i] / 16.0F, vertices[i + 1] / 16.0F, vertices[i + 2] / 16.0F, position);
                normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                // Normals go through the pose's normal transform, so lighting follows the plane
                // rotations and the stack scale.
                pose.transformNormal(normal, normal);
                builder.addVertex(position.x, position.y, position.z, color, vertices[i + 3], vertices[i + 4], overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }
}
