/*
 * Builds four emissive render pipelines from one shared base, differing only in whether they use
 * the tint fragment shader and whether they are solid or translucent, and registers them with
 * GatewayShaderCompat when the class loads. The type method then hands out one cached RenderType
 * per texture, tint flag and solid flag, choosing among the four pipelines. isFringe lets callers
 * tell the two translucent pipelines apart from the solid ones.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Render types for the flat portal sheet: solid sprites and translucent fringes,
 * each optionally drawn through the tint shader.
 */
public final class FlatPortalRenderTypes {

    /** The emissive pipeline base from {@link GatewayPortalPipelines}. */
    private static RenderPipeline.Builder eyes() {
        return GatewayPortalPipelines.eyes();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("gateway_of_doom", path);
    }

    /**
     * Solid sheet with the base fragment shader; it shares its cutout, depth and colour settings
     * with TINT.
     */
    static final RenderPipeline PLAIN = eyes()
            .withLocation(id("pipeline/flat_plain"))
            .withShaderDefine("ALPHA_CUTOUT", 0.999F)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /** The solid sheet drawn through the tint shader. */
    static final RenderPipeline TINT = eyes()
            .withLocation(id("pipeline/flat_tint"))
            .withFragmentShader(PortalTint.SHADER)
            .withShaderDefine("ALPHA_CUTOUT", 0.999F)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /**
     * Translucent fringe: it keeps the default depth test but turns depth writes off, blends
     * translucently, and uses a far lower cutout define than the solid pipelines.
     */
    static final RenderPipeline FADE = eyes()
            .withLocation(id("pipeline/flat_fade"))
            .withShaderDefine("ALPHA_CUTOUT", 0.001F)
            .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /** The translucent fringe drawn through the tint shader. */
    static final RenderPipeline FADE_TINT = eyes()
            .withLocation(id("pipeline/flat_fade_tint"))
            .withFragmentShader(PortalTint.SHADER)
            .withShaderDefine("ALPHA_CUTOUT", 0.001F)
            .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    static {
        // Runs once on class load, so all four pipelines are registered before type can hand out
        // any RenderType built on them.
        GatewayShaderCompat.registerEmissivePipelines(PLAIN, TINT, FADE, FADE_TINT);
    }

    /**
     * Keyed by the Material record's value equality, so repeated calls with the same texture and
     * flags return the same RenderType instance.
     */
    private static final Map<Material, RenderType> TYPES = new HashMap<>();

    private record Material(Identifier texture, boolean tint, boolean solid) {
    }

    private FlatPortalRenderTypes() {
    }

    /**
     * Picks the pipeline from the two flags. For example, tint true with solid false selects
     * FADE_TINT, adds PortalTint.OIT with sorting on upload, and names the type
     * "flat_portal_fringe". Solid with no tint selects PLAIN and adds no OIT setup.
     */
    static RenderType type(Identifier texture, boolean tint, boolean solid) {
        return TYPES.computeIfAbsent(new Material(texture, tint, solid), material -> {
            RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(solid
                            ? (tint ? TINT : PLAIN)
                            : (tint ? FADE_TINT : FADE))
                    .withTexture("Sampler0", texture);
            if (!solid) {
                // Translucent fringes get their own OIT pipelines and are sorted on upload.
                setup.setOitPipelines(tint ? PortalTint.OIT : RenderPipelines.OIT_EYES).sortOnUpload();
            }
            return RenderType.create(solid ? "flat_portal_sprite" : "flat_portal_fringe", setup.createRenderSetup());
        });
    }

    static boolean isFringe(RenderPipeline pipeline) {
        // Compares by identity, so only the two shared translucent pipeline instances built here
        // count as fringes.
        return pipeline == FADE || pipeline == FADE_TINT;
    }
}
