/*
 * Exposes four snippet fields of RenderPipelines through static getters. Mixin replaces each body
 * with a read of the named field, so the AssertionError is thrown only if the mixin failed to
 * apply.
 */
package de.selrivik.gateway_of_doom.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes vanilla RenderPipeline.Snippet constants from {@link RenderPipelines} so the
 * portal pipelines can be built on top of them.
 */
@Mixin(RenderPipelines.class)
public interface GatewayPortalPipelineAccessor {

    /**
     * Each string must match the target field's name exactly. If a field is renamed, the accessor
     * no longer resolves and the mixin fails to apply.
     */
    @Accessor("GUI_TEXTURED_SNIPPET")
    static RenderPipeline.Snippet gatewayGuiSnippet() {
        throw new AssertionError();
    }

    @Accessor("ENTITY_NO_LIGHTMAP_SNIPPET")
    static RenderPipeline.Snippet gatewayEntitySnippet() {
        throw new AssertionError();
    }

    @Accessor("EYES_SNIPPET")
    static RenderPipeline.Snippet gatewayEyesSnippet() {
        throw new AssertionError();
    }

    @Accessor("OIT_ENTITY_SNIPPET")
    static RenderPipeline.Snippet gatewayOitSnippet() {
        throw new AssertionError();
    }
}
