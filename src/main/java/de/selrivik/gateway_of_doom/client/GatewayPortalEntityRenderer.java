/*
 * Draws the gateway portal entity. extractRenderState copies color, scale, game time and style
 * from the entity into a per-frame state, computes a wave-surge scale for four styles, and lets
 * the one matching style renderer fill its own fields. submit then reads only that state: styles
 * FlatPortalRenderer supports are drawn by it, and every other style becomes one camera-facing,
 * uniformly lit quad that steps through a vertical sprite strip. Four styles use fixed, larger
 * culling boxes around the entity position.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public class GatewayPortalEntityRenderer
        extends EntityRenderer<GatewayPortalEntity, GatewayPortalEntityRenderer.GatewayPortalRenderState> {

    private final AshenRiftRenderer ashenRift = new AshenRiftRenderer();
    private final SturmsogRenderer sturmsog = new SturmsogRenderer();
    private final GoldenGateRenderer goldenGate = new GoldenGateRenderer();
    private final NecromancerRenderer necromancer = new NecromancerRenderer();

    /**
     * Holds everything submit needs for one portal. The ashen, storm, gold and necro fields are
     * not set by extractRenderState itself; they are left to the matching style renderer's
     * extract.
     */
    public static class GatewayPortalRenderState extends EntityRenderState {
        public int color = 0xFFFFFF;
        public float portalScale = 0.0f;
        public long gameTime = 0L;
        /**
         * The default "tornado" matches the fallback texture in textureForStyle.
         */
        public String portalStyle = "tornado";
        public float ashenProgress, ashenPulse, ashenYaw, ashenTime;
        public boolean ashenClosing;
        public float stormProgress, stormTime, stormYaw;
        public boolean stormClosing;
        public float goldProgress, goldTime, goldYaw;
        public boolean goldClosing;
        /**
         * 1.0 means no surge; extractRenderState resets it to 1.0 whenever the surge does not
         * apply.
         */
        public float waveSurgeScale = 1.0F;
        public float necroProgress, necroTime, necroYaw, necroCharge, necroSurge;
        public boolean necroClosing;
    }

    /**
     * Null and any unlisted style both fall back to the tornado texture, so an unknown style
     * string still renders. Every listed style except tornado builds a new Identifier on each
     * call.
     */
    public static Identifier textureForStyle(String style) {
        if (style == null) return TEXTURE_TORNADO;
        return switch (style) {
            case "tornado" -> TEXTURE_TORNADO;
            case "burst" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_burst.png");
            case "lowpoly" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_lowpoly.png");
            case "oval" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_oval.png");
            case "rift" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_rift.png");
            case "ritual" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_ritual.png");
            case "smoke" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_smoke.png");
            case "torn" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_torn.png");
            case "vortex" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_vortex.png");
            case "wirl" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_wirl.png");
            case "ashenrift" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_ashenrift.png");
            case "sturmsog" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_sturmsog.png");
            case "necromancer" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/necromancer_preview_energy.png");
            case "golden_gate" -> Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_golden_gate.png");
            default -> TEXTURE_TORNADO;
        };
    }

    private static final Identifier TEXTURE_TORNADO = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/devil_portal_tornado.png");
    /**
     * The strip holds 9 frames and each lasts 3 ticks, so one full cycle takes 27 ticks.
     */
    private static final int FRAMES = 9;
    private static final float ANIM_SPEED = 3.0f;

    public GatewayPortalEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public GatewayPortalRenderState createRenderState() {
        return new GatewayPortalRenderState();
    }

    @Override
    public void extractRenderState(GatewayPortalEntity entity, GatewayPortalRenderState state, float tickDelta) {
        super.extractRenderState(entity, state, tickDelta);
        state.color = entity.getColor();
        state.portalScale = entity.getPortalScale();
        state.gameTime = entity.level().getGameTime();
        state.portalStyle = entity.getPortalStyle();
        // Only these four styles take a surge scale; all others keep 1.0.
        boolean surgeStyle = "golden_gate".equals(state.portalStyle)
                || "sturmsog".equals(state.portalStyle)
                || "ashenrift".equals(state.portalStyle)
                || "necromancer".equals(state.portalStyle);
        GatewayPortalEntity.GatewayState gatewayState = entity.getGatewayState();
        // The surge is hidden while the gateway is growing, closing or failed, so the scale only
        // pulses in the remaining states.
        boolean surgeVisible = gatewayState != GatewayPortalEntity.GatewayState.GROWING
                && gatewayState != GatewayPortalEntity.GatewayState.CLOSING
                && gatewayState != GatewayPortalEntity.GatewayState.FAILED;
        // The surge age and charge progress are read at tickDelta, so the scale changes smoothly
        // between ticks.
        state.waveSurgeScale = surgeStyle && surgeVisible
                ? PortalWaveSurge.scale(entity.getWaveSurgeAge(tickDelta), entity.getWaveChargeProgress(tickDelta)) : 1.0F;
        // The style string matches at most one of these checks, so one style renderer or none
        // fills its fields.
        if ("ashenrift".equals(state.portalStyle)) ashenRift.extract(entity, state, tickDelta);
        if ("sturmsog".equals(state.portalStyle)) sturmsog.extract(entity, state, tickDelta);
        if ("golden_gate".equals(state.portalStyle)) goldenGate.extract(entity, state, tickDelta);
        if ("necromancer".equals(state.portalStyle)) necromancer.extract(entity, state, tickDelta);
    }

    @Override
    protected AABB getBoundingBoxForCulling(GatewayPortalEntity entity, float partialTicks) {
        // Each box is centred on the entity position. For example, necromancer spans 7.4 blocks
        // across and 7.5 blocks tall, from 0.9 below to 6.6 above the entity. Styles not listed
        // here use the default entity box.
        if ("necromancer".equals(entity.getPortalStyle())) {
            return new AABB(entity.getX() - 3.7, entity.getY() - 0.9, entity.getZ() - 3.7,
                    entity.getX() + 3.7, entity.getY() + 6.6, entity.getZ() + 3.7);
        }
        if ("golden_gate".equals(entity.getPortalStyle())) {
            return new AABB(entity.getX() - 3.4, entity.getY() - 0.8, entity.getZ() - 3.4,
                    entity.getX() + 3.4, entity.getY() + 6.1, entity.getZ() + 3.4);
        }
        if ("sturmsog".equals(entity.getPortalStyle())) {
            return new AABB(entity.getX() - 3.15, entity.getY() - 0.6, entity.getZ() - 3.15,
                    entity.getX() + 3.15, entity.getY() + 5.7, entity.getZ() + 3.15);
        }
        if ("ashenrift".equals(entity.getPortalStyle())) {
            return new AABB(entity.getX() - 3.0, entity.getY() - 0.8, entity.getZ() - 3.0,
                    entity.getX() + 3.0, entity.getY() + 5.5, entity.getZ() + 3.0);
        }
        return super.getBoundingBoxForCulling(entity, partialTicks);
    }

    @Override
    public void submit(GatewayPortalRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        // A zero or negative scale draws nothing at all, and super.submit is skipped as well.
        if (state.portalScale <= 0.0f) return;

        // Flat styles receive the camera orientation and draw themselves, then still call
        // super.submit before returning, just like the end of the billboard path.
        if (FlatPortalRenderer.supports(state.portalStyle)) {
            FlatPortalRenderer.submit(state, poseStack, collector, cameraState.orientation);
            super.submit(state, poseStack, collector, cameraState);
            return;
        }

        poseStack.pushPose();
        // The quad centre is lifted 1.5 blocks. Rotating by the camera orientation and then 180
        // degrees about Y turns the quad toward the viewer.
        poseStack.translate(0, 1.5, 0);
        poseStack.rotate(cameraState.orientation);
        poseStack.rotate(Axis.YP.rotationDegrees(180f));

        // The quad spans -0.5 to 0.5, so after scaling its side is 4 × portalScale blocks; a
        // portalScale of 0.5 gives a 2-block quad.
        float finalScale = state.portalScale * 4.0f;
        poseStack.scale(finalScale, finalScale, finalScale);

        // Pick the current animation frame from a vertical sprite strip
        float animTime = (state.gameTime + state.ageInTicks) / ANIM_SPEED;
        // Example: gameTime 100 and ageInTicks 2.5 give animTime 34.17. floor gives 34, and 34 % 9
        // = 7, so V runs from 7/9 to 8/9.
        int currentFrame = Mth.floor(animTime) % FRAMES;
        float vStart = currentFrame / (float) FRAMES;
        float vEnd = (currentFrame + 1) / (float) FRAMES;

        int color = state.color;
        // The color is read as 0xRRGGBB; any higher bits are masked off, and drawVertex always
        // uses alpha 255.
        int cr = (color >> 16) & 0xFF;
        int cg = (color >> 8) & 0xFF;
        int cb = color & 0xFF;

        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.entityTranslucent(textureForStyle(state.portalStyle)),
                (pose, vertices) -> {
                    int fullBright = 15728880;
                    // All four corners get the same light value, so the quad is lit uniformly
                    // whatever the world light is. Corners go bottom-left, bottom-right,
                    // top-right, top-left; the bottom edge takes vEnd because V grows downward in
                    // the texture.
                    drawVertex(pose, vertices, -0.5f, -0.5f, 0.0f, 0.0f, vEnd, fullBright, cr, cg, cb);
                    drawVertex(pose, vertices, 0.5f, -0.5f, 0.0f, 1.0f, vEnd, fullBright, cr, cg, cb);
                    drawVertex(pose, vertices, 0.5f, 0.5f, 0.0f, 1.0f, vStart, fullBright, cr, cg, cb);
                    drawVertex(pose, vertices, -0.5f, 0.5f, 0.0f, 0.0f, vStart, fullBright, cr, cg, cb);
                }
        );

        poseStack.popPose();
        super.submit(state, poseStack, collector, cameraState);
    }

    /**
     * Every vertex gets full alpha, no overlay and a fixed normal of (0, -1, 0), so any
     * translucency comes only from the texture's alpha.
     */
    private void drawVertex(PoseStack.Pose pose, VertexConsumer vertices, float x, float y, float z, float u, float v, int light, int r, int g, int b) {
        vertices.addVertex(pose.pose(), x, y, z)
                .setColor(r, g, b, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0f, -1.0f, 0.0f);
    }
}
