/*
 * Renders the Sensenmann entity and registers it together with the soul skull renderer.
 * extractRenderState copies death, attack, cast, step, gait and band data from the entity into
 * State, adjusts shadows, and turns the body toward the stored attack yaw; SensenmannModel then
 * animates from that State. While dying, the model switches to a translucent render type with a
 * fading pale tint, and the eye layer draws the emissive twin at matching brightness. submit adds
 * the soul band geometry, and the culling box grows to cover the band.
 */
package de.selrivik.gateway_of_doom.sensenmanntest.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.client.GatewayVertexBatch;
import de.selrivik.gateway_of_doom.sensenmanntest.SensenmannEntity;
import de.selrivik.gateway_of_doom.sensenmanntest.SensenmannTest;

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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SensenmannRenderer extends MobRenderer<SensenmannEntity, SensenmannRenderer.State, SensenmannModel> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("gateway_of_doom",
            "sensenmann_test/sensenmann.png");

    public static final class State extends LivingEntityRenderState {
        /**
         * Ticks since death including the partial tick, 0 while alive; positive values select the
         * death path in the model and renderer.
         */
        public float deathTick;
        /**
         * Negative means no attack is playing; apply blends a slash only when this is at least 0.
         */
        public float attackTick = -1.0F;
        /**
         * Negative while no soul cast is running.
         */
        public float soulCastTick = -1.0F;
        /**
         * Selects heavyslash and the 80-tick timing instead of the 32-tick slashes.
         */
        public boolean chargedAttack;
        /** Whether the model is hidden during the soul step. */
        public boolean soulStepHidden;
        /** Soul step tick, or -1 when not stepping. */
        public float soulStepTick = -1.0F;
        /** Selects the second non-charged slash clip. */
        public boolean secondarySwing;
        public boolean fastGait;
        /** Gait phase and walk/run weights. */
        public float gaitPhase;
        public float gaitWeight;
        public float gaitRunWeight;
        /** Whether the soul band is drawn, and its end offset. */
        public boolean band;
        /**
         * Offset from the entity to the band's far end, passed to SoulBandRender.
         */
        public Vec3 bandEnd = Vec3.ZERO;
        public float bandChest;
    }

    public SensenmannRenderer(EntityRendererProvider.Context context) {
        super(context, new SensenmannModel(), 0.85F);
        // Fetching each texture when the renderer is built makes the texture manager load and
        // register it before the first draw.
        Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom",
                "sensenmann_test/sensenmann-emissive.png"));
        Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom",
                "sensenmann_test/sensenmann.png"));
        Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom",
                "textures/entity/ashenrift_white.png"));
        addLayer(new EyesLayer<>(this) {
            // Eyes render type over the emissive texture, built once per renderer.
            private final RenderType glow = RenderTypes.eyes(Identifier.fromNamespaceAndPath("gateway_of_doom",
                    "sensenmann_test/sensenmann-emissive.png"));

            @Override
            public RenderType renderType() {
                return glow;
            }

            @Override
            public void submit(PoseStack stack, SubmitNodeCollector collector,
                    int light, State state, float yaw, float pitch) {
                // Skips the glow when invisible or once the death fade is nearly complete.
                if (!state.isInvisible && !(SensenmannRenderer.ghostAlpha(state) <= 0.01F)) {
                    // Brightness scales with ghostAlpha: alpha 0.5 gives b = 128 and the grey
                    // colour 0xFF808080.
                    int b = Math.round(255.0F * SensenmannRenderer.ghostAlpha(state));
                    collector.order(1).submitModel(((SensenmannModel) getParentModel()).emissiveModel(), state,
                            stack, glow, 15728640, OverlayTexture.NO_OVERLAY,
                            0xFF000000 | (b << 16) | (b << 8) | b, null, state.outlineColor);
                }
            }
        });
    }

    private static float ghostAlpha(State state) {
        // Stays 1 for the first 22 death ticks, then falls linearly to 0 at tick 78; tick 50 gives
        // 1 − 28/56 = 0.5.
        return 1.0F - Mth.clamp((state.deathTick - 22.0F) / 56.0F, 0.0F, 1.0F);
    }

    @Override
    protected RenderType getRenderType(State state, boolean visible, boolean transparent, boolean glowing) {
        // Translucency is used only while dying, so the tint's alpha can fade the body.
        return state.deathTick > 0.0F && visible ? RenderTypes.entityTranslucent(TEXTURE)
                : super.getRenderType(state, visible, transparent, glowing);
    }

    @Override
    protected int getModelTint(State state) {
        // Alpha follows ghostAlpha over a fixed pale RGB; at deathTick 50 the tint is 0x80ABDCE2.
        return state.deathTick > 0.0F
                ? (Math.round(255.0F * ghostAlpha(state)) << 24) | 0xABDCE2
                : super.getModelTint(state);
    }

    public static void register() {
        // Registers the reaper and the soul skull renderers together.
        EntityRenderers.register(SensenmannTest.TYPE, SensenmannRenderer::new);
        EntityRenderers.register(SensenmannTest.SOUL_SKULL_TYPE, SoulSkullRenderer::new);
    }

    @Override
    protected float getFlipDegrees() {
        // Zero removes the usual sideways death roll, leaving the death clip as the only death
        // motion.
        return 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return TEXTURE;
    }

    @Override
    public void extractRenderState(SensenmannEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Set first because the following lines and ghostAlpha read it.
        state.deathTick = entity.isAlive() ? 0.0F : entity.deathTime + partialTick;
        if (state.deathTick > 0.0F) {
            state.hasRedOverlay = false;
            state.yRot = 0.0F;
            state.xRot = 0.0F;
            // The shadow shrinks with the same fade as the body.
            state.shadowRadius *= ghostAlpha(state);
        }
        // attackTick must be set before the recovery blend below reads it.
        state.attackTick = entity.attackTick(partialTick);
        state.chargedAttack = entity.chargedAttack();
        state.soulCastTick = entity.soulCastTick(partialTick);
        state.soulStepHidden = entity.soulStepHidden(partialTick);
        state.soulStepTick = entity.soulStepTick(partialTick);
        state.secondarySwing = entity.secondarySwing();
        state.fastGait = entity.soulBound();
        if (state.soulStepHidden) {
            // Remove the blob shadow and every shadow piece while hidden.
            state.shadowRadius = 0.0F;
            state.shadowPieces.clear();
        }
        state.band = entity.soulBound();
        state.bandEnd = entity.soulBandEndOffset();
        // Chest height at 60% of the hitbox, the band's start point on the owner.
        state.bandChest = entity.getBbHeight() * 0.6f;
        state.gaitPhase = entity.gaitPhase(partialTick);
        state.gaitWeight = entity.gaitWeight(partialTick);
        state.gaitRunWeight = entity.gaitRunWeight(partialTick);
        // Face the stored attack yaw while casting.
        if (entity.soulCasting()) {
            state.bodyRot = entity.attackYaw();
            // A head yaw of zero keeps the head aligned with the cast direction.
            state.yRot = 0.0F;
        } else if (entity.attacking()) {
            // Blend the body yaw from the stored attack yaw back during recovery;
            // the head yaw compensates so the head keeps its direction.
            float originalBody = state.bodyRot;
            float recovery = BlockbenchAnimations.recoveryBlend(state.attackTick, state.chargedAttack);
            // rotLerp runs from attackYaw at recovery 0 to the normal body yaw at 1; with yRot 10,
            // body 90, attack yaw 30 and recovery 0, bodyRot becomes 30 and yRot 70.
            state.bodyRot = Mth.rotLerp(recovery, entity.attackYaw(), originalBody);
            state.yRot = Mth.wrapDegrees(state.yRot + originalBody - state.bodyRot);
        }
    }

    @Override
    public void submit(State state, PoseStack stack,
            SubmitNodeCollector collector,
            CameraRenderState camera) {
        super.submit(state, stack, collector, camera);
        // The band is drawn only while bound, visible and alive, and not while the soul step has
        // the model hidden.
        if (state.band && !state.isInvisible && state.deathTick <= 0.0F && !state.soulStepHidden) {
            collector.submitCustomGeometry(stack, RenderTypes.entityTranslucent(Identifier.fromNamespaceAndPath(
                    "minecraft", "textures/entity/skeleton/skeleton.png")), (pose, v) -> {
                // The batch wraps the consumer and is closed when emit returns.
                try (GatewayVertexBatch gatewayBatch = new GatewayVertexBatch(v)) {
                SoulBandRender.emit(pose, gatewayBatch, state.bandEnd, state.bandChest, state.ageInTicks);
                }
            });
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(SensenmannEntity entity, float partialTick) {
        // Widened by 4.5 blocks horizontally and 3 vertically on each side.
        AABB box = entity.getBoundingBox().inflate(4.5, 3.0, 4.5);
        // When bound, the box is joined with the entity-to-band-end segment padded by 1, so the
        // band is not culled while the body is off screen.
        return entity.soulBound() ? box.minmax(new AABB(entity.position(), entity.position()
                .add(entity.soulBandEndOffset())).inflate(1.0)) : box;
    }
}
