/*
 * Swaps one specific render pipeline for a rebuilt copy when it matches a fixed composite setup.
 * correctPlaceholder compares the pipeline's location, vertex and fragment shader pair, bind group
 * layouts, depth-stencil state and push-constant size against fixed values. Only when all five
 * match does it log once per call and return a SamplerFreeComposite built from the original. Any
 * pipeline that differs in even one of those properties comes back as the same instance.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

public final class GatewayIrisCompositeCompat {
    private static final Identifier COMPOSITE = id("iris", "composite");
    private static final Identifier SCREEN_QUAD = id("iris", "core/screenquad");
    private static final Identifier BLIT = id("minecraft", "core/blit_screen");
    private static final Identifier PLACEHOLDER = id("gateway_of_doom", "core/iris_composite_placeholder");

    private GatewayIrisCompositeCompat() {
    }

    /**
     * The shader map and layout list are compared with equals against Map.of and List.of, so they
     * must match exactly, not just contain these entries. A pipeline at the composite location
     * with, say, a nonzero push-constant size or a depth-testing state is left untouched.
     */
    public static RenderPipeline correctPlaceholder(RenderPipeline original) {
        // Matches the Iris composite placeholder that blits with a sampler and an always-pass depth state.
        boolean broken = COMPOSITE.equals(original.getLocation())
                && original.getShaders().equals(Map.of(ShaderType.VERTEX, SCREEN_QUAD, ShaderType.FRAGMENT, BLIT))
                && original.getBindGroupLayouts().equals(List.of(BindGroupLayouts.IN_SAMPLER))
                && new DepthStencilState(CompareOp.ALWAYS_PASS, false).equals(original.getDepthStencilState())
                && original.pushConstantSize() == 0;
        if (!broken) {
            return original;
        }
        LoggerFactory.getLogger("gateway_of_doom").info(
                "Corrected Iris composite placeholder: no unused sampler or depth attachment");
        return new SamplerFreeComposite(original);
    }

    private static Identifier id(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    private static final class SamplerFreeComposite extends RenderPipeline {
        private SamplerFreeComposite(RenderPipeline original) {
            // Location, defines, color targets, polygon mode, culling, vertex formats, topology,
            // push-constant size and sort key are copied. The fragment shader becomes PLACEHOLDER,
            // the bind-group-layout list is empty, and null is passed after the color targets; the
            // log message above describes that as dropping the sampler and depth attachment.
            super(original.getLocation(),
                    Map.of(ShaderType.VERTEX, SCREEN_QUAD, ShaderType.FRAGMENT, PLACEHOLDER),
                    original.getShaderDefines(), List.of(), original.getColorTargetStates().toArray(ColorTargetState[]::new),
                    null, original.getPolygonMode(), original.isCull(),
                    original.getVertexFormatBindings().toArray(VertexFormat[]::new), original.getPrimitiveTopology(),
                    original.pushConstantSize(), original.getSortKey());
        }
    }

}
