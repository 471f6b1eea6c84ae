/*
 * Gathers the custom render pipelines. all returns a fixed list holding the four flat-portal
 * pipelines, the GUI tint pipeline and three OIT pipelines. eyes starts a pipeline builder from
 * two snippets obtained through a mixin accessor.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.selrivik.gateway_of_doom.mixin.GatewayPortalPipelineAccessor;

import java.util.List;

public final class GatewayPortalPipelines {
    private GatewayPortalPipelines() {
    }

    static RenderPipeline.Builder eyes() {
        return RenderPipeline.builder(GatewayPortalPipelineAccessor.gatewayEntitySnippet(),
                GatewayPortalPipelineAccessor.gatewayEyesSnippet());
    }

    public static List<RenderPipeline> all() {
        return List.of(FlatPortalRenderTypes.PLAIN, FlatPortalRenderTypes.TINT, FlatPortalRenderTypes.FADE,
                FlatPortalRenderTypes.FADE_TINT, PortalTint.GUI,
                PortalTint.OIT.depthBoundsPipeline(), PortalTint.OIT.transmittancePipeline(),
                PortalTint.OIT.accumulatePipeline());
    }
}
