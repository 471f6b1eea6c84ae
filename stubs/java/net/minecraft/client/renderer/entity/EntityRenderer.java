// Stand-in for Minecraft's EntityRenderer: extracts a render state from an entity and submits it; draws nothing itself.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z, float partial) {
        return frustum.isVisible(getBoundingBoxForCulling(entity, partial));
    }

    protected AABB getBoundingBoxForCulling(T entity, float partial) {
        return entity.getBoundingBox();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partial) {
        S state = createRenderState();
        extractRenderState(entity, state, partial);
        return state;
    }

    public void extractRenderState(T entity, S state, float partial) {
        state.ageInTicks = entity.tickCount + partial;
        state.isInvisible = entity.isInvisible();
        state.shadowRadius = shadowRadius;
        state.lightCoords = getBlockLightLevel(entity, entity.blockPosition()) << 4 | 15 << 20;
    }

    /**
     * Fixed at 15 and sky light is fixed at 15 too, so every entity is fully lit, e.g. 15 << 4 |
     * 15 << 20 = 15728880; Minecraft reads the real light at pos.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    public void submit(S state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
