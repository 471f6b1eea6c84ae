/*
 * Renders a phantom with PhantomVariantModel in place of the stock model, taking its texture from
 * the given skin name. It drops every layer the parent constructor added and adds a single eyes
 * layer. That layer uses the skin name with "_eyes" appended, so skin "x" needs
 * textures/entity/x.png and textures/entity/x_eyes.png.
 */
package de.selrivik.gateway_of_doom.client;

import net.minecraft.client.model.monster.phantom.PhantomModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.PhantomRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class PhantomVariantRenderer extends PhantomRenderer {
	private final Identifier texture;

	public PhantomVariantRenderer(EntityRendererProvider.Context context, String skin) {
		super(context);
		this.model = new PhantomVariantModel();
		this.texture = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/" + skin + ".png");
		// Clearing comes before addLayer so the layers the parent constructor registered are
		// removed and only the custom eyes layer remains.
		this.layers.clear();
		Identifier eyes = Identifier.fromNamespaceAndPath("gateway_of_doom", "textures/entity/" + skin + "_eyes.png");
		addLayer(new EyesLayer<PhantomRenderState, PhantomModel>(this) {
			// The render type is built once per layer instance and returned on every call.
			private final RenderType type = RenderTypes.eyes(eyes);

			@Override
			public RenderType renderType() {
				return type;
			}
		});
	}

	@Override
	public Identifier getTextureLocation(PhantomRenderState state) {
		return texture;
	}
}
