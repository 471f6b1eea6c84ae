/*
 * Reuses the vanilla spider renderer but swaps in the variant's model, removes every layer the
 * parent added, and always returns the variant's texture.
 */
package de.selrivik.gateway_of_doom.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.spider.Spider;

public final class SpiderVariantRenderer extends SpiderRenderer<Spider> {
    private final Identifier texture;

    public SpiderVariantRenderer(EntityRendererProvider.Context context, String variant) {
        super(context);
        // The model is replaced after the superclass constructor, which has already built its own
        // model.
        model = new SpiderVariantModel(variant);
        // Removing the layers means no inherited overlay is drawn on the custom geometry.
        layers.clear();
        texture = Identifier.fromNamespaceAndPath("gateway_of_doom",
                "textures/entity/" + variant + ".png");
    }

    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return texture;
    }
}
