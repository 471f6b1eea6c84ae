// Stand-in for Minecraft's EntityRenderers: registered renderer factories, built once at client start.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(EntityRendererProvider.Context context) {
        // The map returned here stays mutable, whereas Minecraft builds an immutable map of the
        // renderers.
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.create(context));
            } catch (RuntimeException e) {
                throw new IllegalStateException("Failed to create renderer for " + type, e);
            }
        });
        return renderers;
    }
}
