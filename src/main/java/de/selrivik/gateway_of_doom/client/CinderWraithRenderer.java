/*
 * Draws the Cinder Wraith with CinderWraithModel plus a full-bright glow pass. extractRenderState
 * copies the entity's action, action progress and death progress into a custom state, and the
 * model's setupAnim reads that state.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selrivik.gateway_of_doom.entity.CinderWraithEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class CinderWraithRenderer
        extends MobRenderer<CinderWraithEntity, CinderWraithRenderer.State, CinderWraithModel> {
    /**
     * Extra fields read by CinderWraithModel: action id, action progress in ticks, and death
     * progress in ticks, which is 0 while alive.
     */
    public static final class State extends LivingEntityRenderState {
        public int action;
        public float actionTick;
        public float deathTick;
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "gateway_of_doom", "textures/entity/cinder_wraith.png"
    );
    private static final Identifier EYES = Identifier.fromNamespaceAndPath(
            "gateway_of_doom", "textures/entity/cinder_wraith_glow.png"
    );

    public CinderWraithRenderer(EntityRendererProvider.Context context) {
        super(context, new CinderWraithModel(), 0.4f);
        Minecraft.getInstance().getTextureManager().getTexture(TEXTURE);
        Minecraft.getInstance().getTextureManager().getTexture(EYES);
        addLayer(new EyesLayer<State, CinderWraithModel>(this) {
            private final RenderType glow = RenderTypes.eyes(EYES);

            public RenderType renderType() {
                return glow;
            }

            @Override
            public void submit(
                    PoseStack stack,
                    SubmitNodeCollector collector,
                    int light,
                    State state,
                    float limbAngle, float limbDistance
            ) {
                float brightness = 1.0f;
                if (state.isInvisible || brightness <= 0.01f) {
                    return;
                }
                // Brightness 1 gives round(1.0 * 255) = 255 per channel, so the tint is opaque
                // white and the glow texture is drawn unchanged.
                int b = Math.round(brightness * 255f);
                // Full-bright glow pass drawn after the base model
                collector.order(1).submitModel(
                        getParentModel(), state, stack, glow, 15728880,
                        OverlayTexture.NO_OVERLAY, 0xff000000 | b << 16 | b << 8 | b,
                        null, state.outlineColor
                );
            }
        });
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return TEXTURE;
    }

    /**
     * Zero stops the renderer from tipping the body over on death, leaving the motion to the
     * model's death clip.
     */
    protected float getFlipDegrees() {
        return 0.0f;
    }

    @Override
    public void extractRenderState(CinderWraithEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.action = entity.action();
        state.actionTick = entity.actionTick(partial);
        // deathTime 5 at partial 0.25 gives 5.25, which the model turns into 0.2625 s of its death
        // clip.
        state.deathTick = entity.isAlive() ? 0.0f : entity.deathTime + partial;
        // While dying, the hurt tint is dropped and head yaw and pitch are zeroed, so the death
        // clip plays without a look offset.
        if (state.deathTick > 0.0f) {
            state.hasRedOverlay = false;
            state.yRot = 0.0f;
            state.xRot = 0.0f;
        }
        // During any non-zero action, the body faces the entity's action yaw and the head's yaw
        // relative to the body is cleared.
        if (state.action != 0) {
            state.bodyRot = entity.actionYaw();
            state.yRot = 0.0f;
        }
    }
}
