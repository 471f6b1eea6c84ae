/*
 * Holds the shared render pipelines for the portal tint shader. GUI uses the GUI snippet from the
 * accessor with its own fragment shader. OIT combines the OIT and eyes snippets with the SHADER
 * fragment shader. Both are static finals, so they are built when the class first initialises.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.selrivik.gateway_of_doom.mixin.GatewayPortalPipelineAccessor;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public final class PortalTint {
	static final Identifier SHADER = id("core/portal_tint");
	public static final RenderPipeline GUI = RenderPipeline.builder(GatewayPortalPipelineAccessor.gatewayGuiSnippet()).withLocation(id("pipeline/portal_tint_gui")).withFragmentShader(id("core/portal_tint_gui")).build();
	static final OitPipelineSet OIT = OitPipelineSet.builder("gateway_of_doom_portal_tint_eyes", RenderPipeline.builder(GatewayPortalPipelineAccessor.gatewayOitSnippet(), GatewayPortalPipelineAccessor.gatewayEyesSnippet()).withFragmentShader(SHADER)).build();

	private PortalTint() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("gateway_of_doom", path);
	}
}
