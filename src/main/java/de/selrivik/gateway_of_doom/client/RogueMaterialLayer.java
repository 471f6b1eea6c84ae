/*
 * Adds one extra draw of the rogue model over the main pass, choosing the texture, render type,
 * light and draw order from two flags. An emissive layer draws with an eyes render type, a fixed
 * packed light of 0xF00000 and no overlay, at order 2. Other layers draw with a cutout render
 * type, the entity's light and the hurt overlay, at order 1. The daggerGlow flag picks the glow
 * texture instead of the weapon texture.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class RogueMaterialLayer extends RenderLayer<RogueRenderer.State, RogueModel> {
	private final Identifier TEXTURE;
	private final RogueModel model;
	private final boolean emissive;
	private final RenderType type;

	RogueMaterialLayer(RogueRenderer renderer, boolean emissive) { this(renderer, emissive, false); }

	RogueMaterialLayer(RogueRenderer renderer, boolean emissive, boolean daggerGlow) {
		super(renderer);
		TEXTURE = daggerGlow ? renderer.glowTexture() : renderer.weaponTexture();
		// The flag handed to RogueModel is true only for an emissive layer that is not the dagger
		// glow, so the emissive dagger-glow layer gets a model built with false.
		this.emissive = emissive; boolean emissiveOnly = emissive && !daggerGlow;
		this.model = new RogueModel(1, emissiveOnly);
		this.type = emissive ? RenderTypes.eyes(TEXTURE) : RenderTypes.entityCutout(TEXTURE);
	}

	@Override public void submit(PoseStack matrices, SubmitNodeCollector collector, int light, RogueRenderer.State state, float yaw, float pitch) {
		// Invisible entities skip this layer entirely.
		if (state.isInvisible) return;
		int overlay = emissive ? OverlayTexture.NO_OVERLAY : LivingEntityRenderer.getOverlayCoords(state, 0.0F);
		// The emissive order of 2 places that draw after the order-1 cutout draws submitted
		// through the same collector.
		collector.order(emissive ? 2 : 1).submitModel(model, state, matrices, type, emissive ? 0xF00000 : light, overlay, -1, null, state.outlineColor);
	}
}
