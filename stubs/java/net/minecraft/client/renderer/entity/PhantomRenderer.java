// Stand-in for Minecraft's PhantomRenderer: phantom model with glowing eyes.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.monster.phantom.PhantomModel;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Phantom;

public class PhantomRenderer extends MobRenderer<Phantom, PhantomRenderState, PhantomModel> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/phantom.png");
    private static final RenderType EYES = RenderTypes.eyes(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/phantom_eyes.png"));

    public PhantomRenderer(EntityRendererProvider.Context context) {
        // No scale override, so every phantom draws at base size; Minecraft's PhantomRenderer
        // grows the model with the phantom's size.
        super(context, new PhantomModel(PhantomModel.createBodyLayer().bakeRoot()), 0.75F);
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return EYES;
            }
        });
    }

    @Override
    public PhantomRenderState createRenderState() {
        return new PhantomRenderState();
    }

    @Override
    public Identifier getTextureLocation(PhantomRenderState state) {
        return TEXTURE;
    }
}
