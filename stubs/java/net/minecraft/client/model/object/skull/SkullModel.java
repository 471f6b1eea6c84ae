// Stand-in for Minecraft's SkullModel: a "head" part turned by the skull state's yaw and pitch.
package net.minecraft.client.model.object.skull;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class SkullModel extends Model<SkullModel.State> {
    private final ModelPart head;

    public SkullModel(ModelPart root) {
        super(root, RenderTypes::entityTranslucent);
        head = root.getChild("head");
    }

    @Override
    public void setupAnim(State state) {
        super.setupAnim(state);
        head.yRot = state.yRot * ((float) Math.PI / 180);
        head.xRot = state.xRot * ((float) Math.PI / 180);
    }

    public static class State {
        public float yRot, xRot;
    }
}
