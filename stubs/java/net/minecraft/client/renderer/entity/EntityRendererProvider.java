// Stand-in for Minecraft's EntityRendererProvider: builds a renderer from the client's render context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        /**
         * Each context makes fresh empty ones here, whereas Minecraft's context is handed the
         * client's shared instances.
         */
        private final ItemModelResolver items = new ItemModelResolver();
        private final EntityModelSet models = new EntityModelSet();

        public ItemModelResolver getItemModelResolver() {
            return items;
        }

        public EntityModelSet getModelSet() {
            return models;
        }
    }
}
