// Stand-in for Minecraft's RenderTypes: the vanilla entity render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return type("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return type("entity_translucent", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return type("eyes", texture);
    }

    private static RenderType type(String name, Identifier texture) {
        return TYPES.computeIfAbsent(name + "/" + texture, key -> RenderType.create(name, RenderSetup
                .builder(RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name)).build())
                .withTexture("Sampler0", texture).createRenderSetup()));
    }
}
