/*
 * Renders a creeper variant through the vanilla creeper renderer, swapping in the variant's JSON
 * model and texture, both chosen by the variant name.
 */
package de.selrivik.gateway_of_doom.client;

import net.minecraft.client.model.monster.creeper.CreeperModel;
import net.minecraft.client.renderer.entity.CreeperRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.CreeperPowerLayer;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
import net.minecraft.resources.Identifier;

public final class CreeperVariantRenderer extends CreeperRenderer {
    private final Identifier texture;

    public CreeperVariantRenderer(EntityRendererProvider.Context context, String variant) {
        super(context);
        // Replaces the model set by the superclass constructor.
        this.model = new CreeperVariantModel(variant);
        this.texture = Identifier.fromNamespaceAndPath(
                "gateway_of_doom", "textures/entity/" + variant + ".png"
        );
        // Drops the superclass layers, then adds a charged layer that draws its own separate
        // variant model instance instead of the vanilla one.
        this.layers.clear();
        this.addLayer(new CreeperPowerLayer(this, context.getModelSet()) {
            private final CreeperVariantModel chargedModel =
                    new CreeperVariantModel(variant);

            @Override
            protected CreeperModel model() {
                return chargedModel;
            }
        });
    }

    @Override
    public Identifier getTextureLocation(CreeperRenderState state) {
        return texture;
    }
}
