// Stand-in for Minecraft's SubmitNodeCollector: runs each submission at once (poses models, emits their vertices) into a consumer that draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack stack, RenderType type, int light, int overlay,
            int tint, Object crumbling, int outlineColor) {
        // Runs at once into VertexConsumer.NONE, drawing nothing; Minecraft's collector queues the
        // model to draw later.
        model.setupAnim(state);
        model.root().render(stack, VertexConsumer.NONE, light, overlay, tint);
    }

    public void submitModelPart(ModelPart part, PoseStack stack, RenderType type, int light, int overlay, Object sprite) {
        part.render(stack, VertexConsumer.NONE, light, overlay, -1);
    }

    public void submitCustomGeometry(PoseStack stack, RenderType type, CustomGeometryRenderer renderer) {
        renderer.render(stack.last(), VertexConsumer.NONE);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
