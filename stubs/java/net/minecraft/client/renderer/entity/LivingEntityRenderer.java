// Stand-in for Minecraft's LivingEntityRenderer: poses the model and submits it with its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.bodyRot = entity.yBodyRot;
        // Neither rotation is interpolated and the head yaw difference is not wrapped, unlike
        // Minecraft, which lerps by partial and wraps it into -180 to 180.
        state.yRot = entity.yHeadRot - entity.yBodyRot;
        state.xRot = entity.getXRot();
        Vec3 motion = entity.getDeltaMovement();
        // Walk speed comes from horizontal motion here, not from the entity's walk animation as in
        // Minecraft; motion (0.1, 0, 0.2) gives sqrt(0.05) * 4 ≈ 0.89.
        state.walkAnimationSpeed = Math.min(1, (float) Math.sqrt(motion.x * motion.x + motion.z * motion.z) * 4);
        state.walkAnimationPos = state.ageInTicks * state.walkAnimationSpeed;
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partial : 0;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
    }

    @Override
    public void submit(S state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
        stack.pushPose();
        stack.rotate(Axis.YP.rotationDegrees(180 - state.bodyRot));
        if (state.deathTime > 0)
            stack.rotate(Axis.ZP.rotationDegrees(Math.min(1, (float) Math.sqrt((state.deathTime - 1) / 20 * 1.6F)) * getFlipDegrees()));
        scale(state, stack);
        stack.scale(-1, -1, 1);
        stack.translate(0, -1.501F, 0);
        RenderType type = getRenderType(state, !state.isInvisible, false, false);
        if (type != null)
            collector.submitModel(model, state, stack, type, state.lightCoords, getOverlayCoords(state, 0),
                    getModelTint(state), null, state.outlineColor);
        for (RenderLayer<S, M> layer : layers) layer.submit(stack, collector, state.lightCoords, state, state.yRot, state.xRot);
        stack.popPose();
        super.submit(state, stack, collector, camera);
    }

    protected float getFlipDegrees() {
        return 90;
    }

    protected int getModelTint(S state) {
        return -1;
    }

    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(state);
        return translucent ? RenderTypes.entityTranslucent(texture) : bodyVisible ? model.renderType(texture) : null;
    }

    protected void scale(S state, PoseStack stack) {
    }

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlay) {
        return OverlayTexture.pack((int) (whiteOverlay * 15), state.hasRedOverlay ? 3 : 10);
    }
}
