/*
 * Draws the root entity as a ring of eight spokes 45° apart, each made of three box segments that
 * run from radius 10 to 7, then 5, then back out to 7. stem places and tilts one segment so it
 * bridges two radius-and-height points on its spoke; the model is built once and never posed. Each
 * frame extractRenderState copies the age and remaining hits, which submit uses to grow the model
 * upward and lighten its tint.
 */
package de.selrivik.gateway_of_doom.bramblebacktest.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.bramblebacktest.EntanglingRootEntity;
import de.selrivik.gateway_of_doom.bramblebacktest.RunenwurzTest;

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
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public final class EntanglingRootRenderer extends EntityRenderer<EntanglingRootEntity,
        EntanglingRootRenderer.State> {
    private static final Identifier BARK = RunenwurzTest.id(
            "runenwurz_test/runenwurz.png");

    public static final class State extends EntityRenderState {
        float age;
        int remaining;
    }

    private final Model.Simple model;

    public EntanglingRootRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.65F;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (int index = 0; index < 8; ++index) {
            float angle = (float) (Math.PI * index / 4.0D);
            parts.put("base" + index, stem(10.0F, 0.0F, 7.0F, 6.0F,
                    angle, 2.6F, index));
            // Odd-numbered spokes end one unit higher (mid at 13, tip at 16), so the tips do not
            // sit in a flat ring.
            parts.put("mid" + index, stem(7.0F, 6.0F, 5.0F, 12 + index % 2,
                    angle, 2.1F, index));
            parts.put("tip" + index, stem(5.0F, 12 + index % 2, 7.0F, 15 + index % 2,
                    angle, 1.25F, index));
        }
        model = new Model.Simple(
                new ModelPart(List.of(), parts), RenderTypes::entityCutout);
    }

    private static ModelPart stem(float lower, float y0, float upper, float y1,
                                  float angle, float radius, int index) {
        // For a base segment dr = 7 - 10 = -3 and dy = 6, so length = √45 ≈ 6.71; the box is
        // radius wide on x and z, centred on its pivot, and runs from 0 to length along y.
        float dr = upper - lower;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dr * dr + dy * dy);
        ModelPart.Cube cube = new ModelPart.Cube(0, 0, -radius / 2.0F, 0.0F,
                -radius / 2.0F, radius, length, radius, 0.0F, 0.0F, 0.0F,
                false, 2048.0F, 2048.0F, EnumSet.allOf(Direction.class));
        // Every face samples the same bark strip of the 2048x2048 texture.
        float left = (45 + index * 45) / 2048.0F;
        // Each spoke shifts its 80-pixel strip 45 pixels right, e.g. spoke 0 reads 45-125 and
        // spoke 1 reads 90-170.
        float right = (125 + index * 45) / 2048.0F;
        float top = 45.0F / 2048.0F;
        float bottom = 520.0F / 2048.0F;
        for (ModelPart.Polygon polygon : cube.polygons) {
            float[][] uv = {{left, top}, {right, top},
                    {right, bottom}, {left, bottom}};
            for (int vertex = 0; vertex < 4; ++vertex) {
                // Overwrites the UVs the constructor derived from texture offset 0,0 with the
                // strip's corners.
                polygon.vertices()[vertex] = polygon.vertices()[vertex].remap(
                        uv[vertex][0], uv[vertex][1]);
            }
        }
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        // The pitch of asin(hz / length) and the roll of -atan2(hx, dy) tilt the segment off
        // vertical along its spoke so it bridges the two radii.
        float hx = (float) Math.cos(angle) * dr;
        float hz = (float) Math.sin(angle) * dr;
        // The pivot sits at radius lower and height y0, and the rotation swings the segment's top
        // toward radius upper at height y1.
        part.setInitialPose(PartPose.offsetAndRotation((float) Math.cos(angle) * lower,
                y0, (float) Math.sin(angle) * lower, (float) Math.asin(hz / length), 0.0F,
                (float) -Math.atan2(hx, dy)));
        // Without loadPose the part would keep its default zero pose instead of this placement.
        part.loadPose(part.getInitialPose());
        return part;
    }

    public static void register() {
        EntityRenderers.register(RunenwurzTest.ROOT_TYPE,
                EntanglingRootRenderer::new);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(EntanglingRootEntity entity, State state,
                                   float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.age = entity.tickCount + partialTick;
        state.remaining = entity.hitsRemaining();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        pose.pushPose();
        // Rises from flat to full height over the first 7 ticks, e.g. age 3.5 gives scale 0.5.
        float rise = Math.clamp(state.age / 7.0F, 0.0F, 1.0F);
        pose.scale(1.0F, rise, 1.0F);
        // Lightens as hits are used up: 10 remaining gives grey 150 and 0 gives 230, packed
        // equally into red, green and blue with full alpha.
        int color = 150 + (10 - state.remaining) * 8;
        int argb = 0xFF000000 | color << 16 | color << 8 | color;
        collector.submitModel(model, Unit.INSTANCE, pose, RenderTypes.entityCutout(BARK),
                state.lightCoords, OverlayTexture.NO_OVERLAY, argb, null, state.outlineColor);
        // Popping first keeps the rise scale off whatever the base renderer draws.
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
