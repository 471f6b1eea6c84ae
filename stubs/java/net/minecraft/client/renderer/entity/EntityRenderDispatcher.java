// Stand-in for Minecraft's EntityRenderDispatcher: the renderers built at client start; submits an entity's frame.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;

    public EntityRenderDispatcher(EntityRendererProvider.Context context) {
        renderers = EntityRenderers.createEntityRenderers(context);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        return (EntityRenderer<? super E, ?>) renderers.get(entity.getType());
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity, S extends EntityRenderState> void submit(E entity, float partial, PoseStack stack,
            SubmitNodeCollector collector, CameraRenderState camera) {
        EntityRenderer<E, S> renderer = (EntityRenderer<E, S>) renderers.get(entity.getType());
        // This Frustum accepts every box, so only a missing renderer skips the entity; in
        // Minecraft culling tests the box against the camera's view.
        if (renderer != null && renderer.shouldRender(entity, new Frustum(),
                entity.getX(), entity.getY(), entity.getZ(), partial))
            renderer.submit(renderer.createRenderState(entity, partial), stack, collector, camera);
    }
}
