/*
 * Draws the Runenwurz mob and turns its death into petrification. Once the entity dies, a glow
 * layer fades out while a stone-textured copy of the model fades in. After 64 death ticks nothing
 * is drawn. extractRenderState copies the death time and the current action into State each frame,
 * and submit and both layers read only State.
 */
package de.selrivik.gateway_of_doom.bramblebacktest.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.bramblebacktest.RunenwurzEntity;
import de.selrivik.gateway_of_doom.bramblebacktest.RunenwurzTest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public final class RunenwurzRenderer extends MobRenderer<RunenwurzEntity, RunenwurzRenderer.State, RunenwurzModel> {
    /**
     * deathTick stays 0 while the entity lives and counts interpolated ticks after death; action
     * and actionTick mirror the entity's current action for the model.
     */
    public static final class State extends LivingEntityRenderState { public float deathTick; public int action; public float actionTick; }
    private static final Identifier TEXTURE = RunenwurzTest.id("runenwurz_test/runenwurz.png");

    public RunenwurzRenderer(EntityRendererProvider.Context context) {
        // 1.6 is the shadow radius handed to MobRenderer.
        super(context, new RunenwurzModel(), 1.6F);
        // Requesting both textures from the texture manager at construction loads them before the
        // first frame uses them.
        Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom", "runenwurz_test/runenwurz-emissive.png"));
        Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("gateway_of_doom", "runenwurz_test/runenwurz.png"));
        this.addLayer(new EyesLayer<>(this) {
            private final RenderType glow = RenderTypes.eyes(RunenwurzTest.id("runenwurz_test/runenwurz-emissive.png"));
            @Override public RenderType renderType() { return this.glow; }
            @Override public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, State state, float yRot, float xRot) {
                if (!state.isInvisible && !(state.deathTick >= 64.0F)) {
                    // The glow's grey tint falls as the stone rises while its alpha stays full:
                    // stoneAmount 0.5 gives round(127.5) = 128 per channel, and 1 gives 0, a black
                    // tint.
                    int remaining = Math.round(255.0F * (1.0F - stoneAmount(state))); int color = 0xFF000000 | (remaining << 16) | (remaining << 8) | remaining;
                    collector.order(1).submitModel(this.getParentModel(), state, poseStack, this.glow, 0xF00000, OverlayTexture.NO_OVERLAY, color, null, state.outlineColor);
                }
            }
        });
        this.addLayer(new RenderLayer<>(this) {
            @Override public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, State state, float yRot, float xRot) {
                float amount = stoneAmount(state);
                // Nothing is drawn while the entity is alive or in the first 6 death ticks,
                // because stoneAmount is then 0.
                if (amount <= 0.0F || state.isInvisible || state.deathTick >= 64.0F) return;
                // Alpha follows stoneAmount, so 0.5 gives 128; the layer draws the separate
                // stoneModel with the translucent stone block texture.
                int alpha = Math.round(amount * 255.0F); int color = (alpha << 24) | 0xd6d2cb;
                collector.order(2).submitModel(RunenwurzRenderer.this.stoneModel, state, poseStack, STONE, light, OverlayTexture.NO_OVERLAY, color, null, state.outlineColor);
            }
        });
    }

    private final RunenwurzModel stoneModel = new RunenwurzModel(true);
    private static final RenderType STONE = RenderTypes.entityTranslucent(Identifier.withDefaultNamespace("textures/block/stone.png"));
    /**
     * Gives 0 up to death tick 6, then rises linearly to 1 at tick 34; tick 20 gives 14 / 28 =
     * 0.5.
     */
    private static float stoneAmount(State state) { return Mth.clamp((state.deathTick - 6.0F) / 28.0F, 0.0F, 1.0F); }

    @Override public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Past 64 death ticks the base model and every layer are skipped.
        if (state.deathTick >= 64.0F) return;
        super.submit(state, poseStack, collector, camera);
    }

    public static void register() { EntityRenderers.register(RunenwurzTest.TYPE, RunenwurzRenderer::new); }
    /**
     * Zero flip degrees keeps the dying body upright instead of tipping it over.
     */
    @Override protected float getFlipDegrees() { return 0.0F; }
    @Override public State createRenderState() { return new State(); }
    @Override public Identifier getTextureLocation(State state) { return TEXTURE; }
    @Override public void extractRenderState(RunenwurzEntity entity, State state, float partialTick) {
        // For example, deathTime 10 at partialTick 0.5 gives 10.5.
        super.extractRenderState(entity, state, partialTick); state.deathTick = entity.isAlive() ? 0.0F : entity.deathTime + partialTick;
        // While dying, the red hurt tint is cleared and head rotation is zeroed so the stone pose
        // holds still.
        if (state.deathTick > 0.0F) { state.hasRedOverlay = false; state.yRot = 0.0F; state.xRot = 0.0F; }
        state.action = entity.action(); state.actionTick = entity.actionTick(partialTick);
        // During any action the body faces the entity's action yaw and the head adds no turn.
        if (state.action != 0) { state.bodyRot = entity.actionYaw(); state.yRot = 0.0F; }
    }
    /**
     * The box grows by 3 blocks on each side, so the model is still drawn when only its bare
     * hitbox would be off screen.
     */
    @Override protected AABB getBoundingBoxForCulling(RunenwurzEntity entity, float partialTicks) { return entity.getBoundingBox().inflate(3.0, 3.0, 3.0); }
}
