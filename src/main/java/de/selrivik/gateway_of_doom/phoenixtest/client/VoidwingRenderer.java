/*
 * Renders the Void Wing entity. Each frame extractRenderState copies the entity's action, phase,
 * timers, blend weights and beam geometry into a State, and submit draws the animated model plus
 * procedural energy effects from that State alone. The effects are built from hexagonal tubes
 * written as custom geometry with the eyes render type, each batch wrapped in a GatewayVertexBatch
 * that is closed when its lambda ends. A glow layer adds the emissive texture, and both the layer
 * and the main submit stop drawing once the death timer reaches 80 ticks.
 */
package de.selrivik.gateway_of_doom.phoenixtest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.client.GatewayVertexBatch;
import de.selrivik.gateway_of_doom.phoenixtest.VoidwingEntity;
import de.selrivik.gateway_of_doom.phoenixtest.VoidwingTest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Wires the exported Void Wing model to vanilla entity semantics. */
public final class VoidwingRenderer
        extends MobRenderer<VoidwingEntity, VoidwingRenderer.State, VoidwingModel> {
    private static final Identifier TEXTURE =
            VoidwingTest.id("leerenschwinge_test/leerenschwinge.png");
    private static final RenderType ENERGY =
            RenderTypes.eyes(VoidwingTest.id("textures/entity/ashenrift_white.png"));

    public VoidwingRenderer(EntityRendererProvider.Context context) {
        // 1.2 is the shadow radius handed to MobRenderer.
        super(context, new VoidwingModel(), 1.2f);
        // Requests each texture from the texture manager while the renderer is being built, ahead
        // of the first frame.
        var textureManager = Minecraft.getInstance().getTextureManager();
        textureManager.getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom", "leerenschwinge_test/leerenschwinge-emissive.png"));
        textureManager.getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom", "leerenschwinge_test/leerenschwinge.png"));
        textureManager.getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/ashenrift_white.png"));
        addLayer(new EyesLayer<>(this) {
            private final RenderType glow = RenderTypes.eyes(VoidwingTest.id("leerenschwinge_test/leerenschwinge-emissive.png"));

            public RenderType renderType() {
                return glow;
            }

            @Override
            public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                    int packedLight, State state, float yaw, float pitch) {
                // Uses the same 80-tick cutoff as submit, so the glow ends together with the body.
                if (state.deathTick >= 80.0f) return;
                // -1 is opaque white, so phase 3 glows at full strength; other phases use opaque
                // light grey, cutting each channel to 0xD0 of 0xFF.
                int tint = state.phase == 3 ? -1 : 0xFFD0_D0D0;
                submitNodeCollector.order(1).submitModel(getParentModel(), state, poseStack, glow,
                        packedLight, OverlayTexture.NO_OVERLAY, tint, null, state.outlineColor);
            }
        });
    }

    /** Registers the renderer for the entity type on the client. */
    public static void register() {
        EntityRenderers.register(VoidwingTest.TYPE, VoidwingRenderer::new);
    }

    protected float getFlipDegrees() {
        // Zero removes the living renderer's death tip-over; while dying, the body shows the ring
        // drawn in submit instead.
        return 0;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return TEXTURE;
    }

    /** Keeps the body lit at a block light level of at least 9. */
    @Override
    protected int getBlockLightLevel(VoidwingEntity entity, BlockPos position) {
        // A light level of 3, for example, is raised to 9, while 12 stays 12.
        return Math.max(9, super.getBlockLightLevel(entity, position));
    }

    /** Render state for the Voidwing's model and energy effects. */
    public static final class State extends LivingEntityRenderState {
        /**
         * Ticks since death plus the partial tick; 0 while alive.
         */
        public float deathTick;
        public int action;
        public int phase;
        public int chargeTicks;
        public int arrowHits;
        public float actionTick;
        public float flightWeight;
        public float exposedWeight;
        public boolean beam;
        /**
         * Beam origin relative to the entity's position.
         */
        public Vec3 start = Vec3.ZERO;
        /**
         * Beam end as an offset from the entity.
         */
        public Vec3 end = Vec3.ZERO;
    }

    @Override
    public void extractRenderState(VoidwingEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.deathTick = entity.isAlive() ? 0 : entity.deathTime + partialTicks;
        if (state.deathTick > 0) {
            state.hasRedOverlay = false;
            state.yRot = 0;
            state.xRot = 0;
            // The shadow shrinks linearly to nothing over 80 ticks, e.g. at 40 ticks it is halved;
            // max keeps it from going negative after that.
            state.shadowRadius *= Math.max(0, 1 - state.deathTick / 80.0f);
        }
        state.action = entity.action();
        state.actionTick = entity.actionTick(partialTicks);
        state.phase = entity.phase();
        state.chargeTicks = entity.lanceStart();
        state.arrowHits = entity.arrowHits();
        state.flightWeight = entity.flightBlend(partialTicks);
        state.exposedWeight = entity.exposedBlend(partialTicks);
        state.beam = entity.beamVisible();
        // Stored relative to the entity because the pose stack already sits at the entity when the
        // beam is drawn.
        state.start = entity.beamOrigin().subtract(entity.position());
        state.end = entity.beamEndOffset();
        if (state.action != 0) {
            // During an action the body faces the action's yaw.
            state.bodyRot = entity.actionYaw();
            state.yRot = 0;
        }
    }

    /** The culling box includes the beam while it is visible. */
    @Override
    protected AABB getBoundingBoxForCulling(VoidwingEntity entity, float partialTicks) {
        // The hitbox is padded by 4 blocks horizontally and 3 vertically; with a beam, the box
        // from the beam origin to the world-space end point, padded by 1, is merged in.
        AABB box = entity.getBoundingBox().inflate(4.0, 3.0, 4.0);
        return entity.beamVisible()
                ? box.minmax(new AABB(entity.beamOrigin(), entity.position().add(entity.beamEndOffset())).inflate(1.0))
                : box;
    }

    /** Draws the model first, then the energy effects. */
    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraRenderState) {
        // Past 80 death ticks nothing is submitted, not even the model.
        if (state.deathTick >= 80.0f) return;
        super.submit(state, poseStack, submitNodeCollector, cameraRenderState);
        // An invisible entity gets no effects.
        if (state.isInvisible) return;
        if (state.deathTick > 0) {
            if (state.deathTick < 80.0f) {
                submitNodeCollector.submitCustomGeometry(poseStack, ENERGY, (pose, v) -> {
                    try (var gatewayBatch = new GatewayVertexBatch(v)) {
                        v = gatewayBatch;
                        // charge ramps from 0 to 1 over 80 ticks; at 40 ticks the ring radius is
                        // 0.75 and the tube radius 0.075.
                        float charge = Math.min(1, state.deathTick / 80.0f);
                        float r = 0.3f + charge * 0.9f;
                        // 48 segments of pi/24 close a full circle at height 2 in the XY plane,
                        // turning 0.06 rad per tick.
                        for (int i = 0; i < 48; i++) {
                            double a = i * Math.PI / 24 + state.deathTick * 0.06;
                            double b = (i + 1) * Math.PI / 24 + state.deathTick * 0.06;
                            tube(pose, v, new Vector3f((float) Math.cos(a) * r, 2 + (float) Math.sin(a) * r, 0),
                                    new Vector3f((float) Math.cos(b) * r, 2 + (float) Math.sin(b) * r, 0),
                                    0.035f + charge * 0.08f, 0xE8_A2_FF, 230);
                        }
                    }
                });
            }
            // While dying, no beam, charge or shockwave effects are drawn.
            return;
        }
        // Beam renderers stay in state-local space; EntityRenderer has already
        // translated the PoseStack to the actual render position.
        if (state.beam) {
            submitNodeCollector.submitCustomGeometry(poseStack, ENERGY, (pose, v) -> {
                try (var gatewayBatch = new GatewayVertexBatch(v)) {
                    v = gatewayBatch;
                    var start = vec(state.start);
                    var end = vec(state.end);
                    boolean strong = state.action == 5;
                    // The radius pulses by up to 8 percent at 1.1 rad per tick; the innermost core
                    // does not pulse.
                    float pulse = 1 + (float) Math.sin(state.ageInTicks * 1.1) * 0.08f;
                    // Three nested tubes, the widest being the faintest; action 5 roughly doubles
                    // every radius.
                    tube(pose, v, start, end, (strong ? 0.33f : 0.16f) * pulse, 0x8D_19_EB, 100);
                    tube(pose, v, start, end, (strong ? 0.18f : 0.085f) * pulse, 0xE3_60_FF, 180);
                    tube(pose, v, start, end, strong ? 0.075f : 0.035f, 0xFF_F0_FF, 255);
                    if (!strong) return;
                    var axis = new Vector3f(end).sub(start);
                    float length = axis.length();
                    // A beam shorter than 0.01 gets no spiral, which also keeps normalize away
                    // from near-zero lengths.
                    if (length < 0.01) return;
                    axis.normalize();
                    var u = axis.cross(new Vector3f(0, 1, 0), new Vector3f());
                    // For a vertical beam the cross product with up vanishes, so X becomes the
                    // side axis.
                    if (u.lengthSquared() < 0.001) u.set(1, 0, 0);
                    u.normalize();
                    var w = new Vector3f(axis).cross(u).normalize();
                    Vector3f last = null;
                    // Samples every 0.35 blocks along the beam on a 0.3-radius helix whose phase
                    // moves 0.5 rad per tick, and joins consecutive samples with thin tubes.
                    for (float t = 0; t <= length; t += 0.35f) {
                        float a = t * 4 - state.ageInTicks * 0.5f;
                        var point = new Vector3f(start).fma(t, axis)
                                .fma((float) Math.cos(a) * 0.3f, u)
                                .fma((float) Math.sin(a) * 0.3f, w);
                        if (last != null) tube(pose, v, last, point, 0.025f, 0xF4_C1_FF, 190);
                        last = point;
                    }
                }
            });
        }
        // Action 5 charges for the entity's lanceStart ticks, action 4 for a fixed 34.
        int chargeEnd = state.action == 5 ? state.chargeTicks : 34;
        if ((state.action == 4 || state.action == 5)
                && state.actionTick < chargeEnd) {
            submitNodeCollector.submitCustomGeometry(poseStack, ENERGY, (pose, v) -> {
                try (var gatewayBatch = new GatewayVertexBatch(v)) {
                    v = gatewayBatch;
                    // At actionTick 17 of 34, for example, charge is 0.5 and the ring radius is
                    // 0.26.
                    float charge = Math.max(0, state.actionTick / chargeEnd);
                    float r = 0.1f + charge * 0.32f;
                    var center = vec(state.start);
                    if (state.action == 5 && state.flightWeight > 0.5f) {
                        // One marker for each of the three seals not yet broken by an arrow hit.
                        for (int seal = state.arrowHits; seal < 3; seal++) {
                            double a = seal * Math.PI * 2 / 3 + state.ageInTicks * 0.04;
                            var p = new Vector3f(center)
                                    .add((float) Math.cos(a) * 0.85f, (float) Math.sin(a) * 0.85f, 0);
                            tube(pose, v, new Vector3f(p).add(0, -0.12f, 0), new Vector3f(p).add(0.10f, 0, 0), 0.045f, 0xE7_BF_FF, 255);
                            tube(pose, v, new Vector3f(p).add(0.10f, 0, 0), new Vector3f(p).add(0, 0.12f, 0), 0.045f, 0xE7_BF_FF, 255);
                            tube(pose, v, new Vector3f(p).add(0, 0.12f, 0), new Vector3f(p).add(-0.10f, 0, 0), 0.045f, 0xE7_BF_FF, 255);
                            tube(pose, v, new Vector3f(p).add(-0.10f, 0, 0), new Vector3f(p).add(0, -0.12f, 0), 0.045f, 0xE7_BF_FF, 255);
                        }
                    }
                    // Two rings of 32 segments around the beam origin, one in the XY plane and one
                    // in the XZ plane.
                    for (int plane = 0; plane < 2; plane++) {
                        for (int i = 0; i < 32; i++) {
                            double a = i * Math.PI / 16, b = (i + 1) * Math.PI / 16;
                            var p = new Vector3f(center).add((float) Math.cos(a) * r,
                                    plane == 0 ? (float) Math.sin(a) * r : 0,
                                    plane == 1 ? (float) Math.sin(a) * r : 0);
                            var q = new Vector3f(center).add((float) Math.cos(b) * r,
                                    plane == 0 ? (float) Math.sin(b) * r : 0,
                                    plane == 1 ? (float) Math.sin(b) * r : 0);
                            tube(pose, v, p, q, 0.02f + charge * 0.025f, 0xCB_55_FF, 210);
                        }
                    }
                }
            });
        }
        if (state.phase == 3) {
            submitNodeCollector.submitCustomGeometry(poseStack, ENERGY, (pose, v) -> {
                try (var gatewayBatch = new GatewayVertexBatch(v)) {
                    v = gatewayBatch;
                    // Five small sparks circling the chest.
                    for (int i = 0; i < 5; i++) {
                        // 1.2566 is about 2pi/5, spacing the sparks evenly on a circle of radius
                        // 0.72; the height bobs at twice the orbit rate.
                        float a = state.ageInTicks * 0.055f + i * 1.2566f;
                        var p = new Vector3f((float) Math.cos(a) * 0.72f,
                                1.65f + (float) Math.sin(a * 2) * 0.18f, (float) Math.sin(a) * 0.72f);
                        tube(pose, v, p, new Vector3f(p).add(0.05f, 0.16f, -0.04f), 0.025f, 0xF5_CD_FF, 230);
                    }
                }
            });
        }
        // Visible only for the 12 ticks from 38 to 50 of action 3.
        if (state.action == 3 && state.actionTick >= 38 && state.actionTick < 50) {
            submitNodeCollector.submitCustomGeometry(poseStack, ENERGY, (pose, v) -> {
                try (var gatewayBatch = new GatewayVertexBatch(v)) {
                    v = gatewayBatch;
                    // Grows 0.5 blocks per tick, from 0.5 at tick 38 to nearly 6.5 before tick 50,
                    // drawn as 64 segments at height 0.7.
                    float radius = (state.actionTick - 38 + 1) * 0.5f;
                    for (int i = 0; i < 64; i++) {
                        double a = i * Math.PI / 32, b = (i + 1) * Math.PI / 32;
                        tube(pose, v, new Vector3f((float) Math.cos(a) * radius, 0.7f, (float) Math.sin(a) * radius),
                                new Vector3f((float) Math.cos(b) * radius, 0.7f, (float) Math.sin(b) * radius), 0.15f, 0xD1_65_FF, 220);
                    }
                }
            });
        }
    }

    private static org.joml.Vector3f vec(Vec3 p) {
        return new org.joml.Vector3f((float) p.x, (float) p.y, (float) p.z);
    }

    /**
     * Seven entries, so that index i+1 can reach 6, whose angle 2pi closes the hexagon at the same
     * point as index 0.
     */
    private static final float[] TUBE_COS = new float[7];
    private static final float[] TUBE_SIN = new float[7];

    static {
        for (int i = 0; i <= 6; i++) {
            double angle = i * Math.PI / 3;
            TUBE_COS[i] = (float) Math.cos(angle);
            TUBE_SIN[i] = (float) Math.sin(angle);
        }
    }

    /** Small hexagonal tube from a to b. */
    private static void tube(PoseStack.Pose pose, VertexConsumer v, Vector3f a, Vector3f b,
            float radius, int rgb, int alpha) {
        var axis = new Vector3f(b).sub(a);
        // Segments shorter than 0.0001 are skipped, since their direction cannot be normalized.
        if (axis.lengthSquared() < 1.0E-8) return;
        axis.normalize();
        // u is perpendicular to both the tube and up, with a fallback to X for near-vertical
        // tubes; JOML's cross with a destination leaves axis unchanged.
        var u = axis.cross(new Vector3f(0, 1, 0), new Vector3f());
        if (u.lengthSquared() < 0.001) u.set(1, 0, 0);
        u.normalize().mul(radius);
        // axis is unit length and perpendicular to u, so w also has length radius and o and e
        // trace a regular hexagon.
        var w = new Vector3f(axis).cross(u);
        var o = new Vector3f();
        var e = new Vector3f();
        var corner = new Vector3f();
        for (int i = 0; i < 6; i++) {
            double p = i * Math.PI / 3, q = (i + 1) * Math.PI / 3;
            // o and e are the offsets of side i's first and second corners.
            o.set(u).mul(TUBE_COS[i]).fma(TUBE_SIN[i], w);
            e.set(u).mul(TUBE_COS[i + 1]).fma(TUBE_SIN[i + 1], w);
            vertex(pose, v, corner.set(a).add(o), rgb, alpha);
            vertex(pose, v, corner.set(b).add(o), rgb, alpha);
            vertex(pose, v, corner.set(b).add(e), rgb, alpha);
            vertex(pose, v, corner.set(a).add(e), rgb, alpha);
            // Same quad with reversed winding so the tube is visible from both sides.
            vertex(pose, v, corner.set(a).add(e), rgb, alpha);
            vertex(pose, v, corner.set(b).add(e), rgb, alpha);
            vertex(pose, v, corner.set(b).add(o), rgb, alpha);
            vertex(pose, v, corner.set(a).add(o), rgb, alpha);
        }
    }

    private static void vertex(PoseStack.Pose p, VertexConsumer v, Vector3f q, int rgb, int alpha) {
        // The channels come from the 0xRRGGBB value, the UV is the texture's center, the light is
        // packed full brightness and the normal points up for every vertex.
        v.addVertex(p.pose(), q.x, q.y, q.z).setColor((rgb >> 16) & 255, (rgb >> 8) & 255,
                        rgb & 255, alpha).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F0_00F0).setNormal(0, 1, 0);
    }
}
