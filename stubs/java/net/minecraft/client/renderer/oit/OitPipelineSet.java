// Stand-in for Minecraft's OitPipelineSet: the three order-independent-transparency pipelines of one material.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public record OitPipelineSet(RenderPipeline depthBoundsPipeline, RenderPipeline transmittancePipeline,
        RenderPipeline accumulatePipeline) {
    public static Builder builder(String name, RenderPipeline.Builder pipeline) {
        return new Builder(name, pipeline);
    }

    public record Builder(String name, RenderPipeline.Builder pipeline) {
        public OitPipelineSet build() {
            return new OitPipelineSet(stage("depth_bounds"), stage("transmittance"), stage("accumulate"));
        }

        private RenderPipeline stage(String stage) {
            return pipeline.withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/oit/" + name + "/" + stage)).build();
        }
    }
}
