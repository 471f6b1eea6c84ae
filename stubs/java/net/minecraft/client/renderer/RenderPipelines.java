// Stand-in for Minecraft's RenderPipelines: the vanilla pipeline snippets and pipelines the mod builds on.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.List;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public class RenderPipelines {
    private static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = new RenderPipeline.Snippet(b -> b
            .withVertexShader(id("core/position_tex_color")).withFragmentShader(id("core/position_tex_color"))
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER).withVertexFormat(VertexFormat.POSITION_TEX_COLOR)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)));
    private static final RenderPipeline.Snippet ENTITY_NO_LIGHTMAP_SNIPPET = new RenderPipeline.Snippet(b -> b
            .withVertexShader(id("core/entity")).withFragmentShader(id("core/entity"))
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER).withShaderDefine("NO_OVERLAY", 1));
    private static final RenderPipeline.Snippet EYES_SNIPPET = new RenderPipeline.Snippet(b -> b
            .withShaderDefine("EMISSIVE", 1).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)));
    private static final RenderPipeline.Snippet OIT_ENTITY_SNIPPET = new RenderPipeline.Snippet(b -> b
            .withVertexShader(id("core/entity")).withFragmentShader(id("core/entity"))
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER).withShaderDefine("OIT", 1));
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(id("pipeline/gui_textured")).build();
    public static final OitPipelineSet OIT_EYES = OitPipelineSet.builder("eyes",
            RenderPipeline.builder(OIT_ENTITY_SNIPPET, EYES_SNIPPET)).build();

    public static List<RenderPipeline> optionalPipelines() {
        return List.of(OIT_EYES.depthBoundsPipeline(), OIT_EYES.transmittancePipeline(), OIT_EYES.accumulatePipeline());
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
