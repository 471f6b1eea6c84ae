/*
 * Adds the portal pipelines to RenderPipelines.optionalPipelines at its return point. Any code
 * asking for that list then receives the vanilla entries followed by every pipeline from
 * GatewayPortalPipelines.all().
 */
package de.selrivik.gateway_of_doom.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.selrivik.gateway_of_doom.client.GatewayPortalPipelines;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends the portal pipelines to the list returned by
 * {@link RenderPipelines#optionalPipelines()}.
 */
@Mixin(RenderPipelines.class)
public abstract class GatewayPortalPipelinesMixin {

    @Inject(method = "optionalPipelines", at = @At("RETURN"), cancellable = true)
    private static void gatewayIncludePortalPipelines(CallbackInfoReturnable<List<RenderPipeline>> cir) {
        // Builds a new list rather than adding to the returned one, so the original list is never
        // mutated. Vanilla entries stay first and the portal pipelines follow in all()'s order.
        ArrayList<RenderPipeline> pipelines = new ArrayList<>(cir.getReturnValue());
        pipelines.addAll(GatewayPortalPipelines.all());
        // Replacing the return value requires cancellable = true on the injection.
        cir.setReturnValue(pipelines);
    }
}
