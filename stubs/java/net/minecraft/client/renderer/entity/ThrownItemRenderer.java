// Stand-in for Minecraft's ThrownItemRenderer: draws a thrown entity's item sprite; items resolve to nothing here.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
    }

    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        this(context, 1, false);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
