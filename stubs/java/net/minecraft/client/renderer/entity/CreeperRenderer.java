// Stand-in for Minecraft's CreeperRenderer: creeper model with its charge layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.monster.creeper.CreeperModel;
import net.minecraft.client.renderer.entity.layers.CreeperPowerLayer;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Creeper;

public class CreeperRenderer extends MobRenderer<Creeper, CreeperRenderState, CreeperModel> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/creeper/creeper.png");

    public CreeperRenderer(EntityRendererProvider.Context context) {
        // No scale override, so the creeper never swells before exploding as Minecraft's
        // CreeperRenderer makes it.
        super(context, new CreeperModel(CreeperModel.createBodyLayer().bakeRoot()), 0.5F);
        addLayer(new CreeperPowerLayer(this, context.getModelSet()));
    }

    @Override
    public CreeperRenderState createRenderState() {
        return new CreeperRenderState();
    }

    @Override
    public Identifier getTextureLocation(CreeperRenderState state) {
        return TEXTURE;
    }
}
