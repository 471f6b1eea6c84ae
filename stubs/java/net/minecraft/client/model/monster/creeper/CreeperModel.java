// Stand-in for Minecraft's CreeperModel: head, body and four legs looked up on the root; head follows the look.
package net.minecraft.client.model.monster.creeper;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;

public class CreeperModel extends EntityModel<CreeperRenderState> {
    private static final String[] LEGS = {"right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"};
    private final ModelPart head;

    public CreeperModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        root.getChild("body");
        for (String leg : LEGS) root.getChild(leg);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8), PartPose.offset(0, 6, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4), PartPose.offset(0, 6, 0));
        for (int i = 0; i < 4; i++)
            root.addOrReplaceChild(LEGS[i], CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 6, 4),
                    PartPose.offset(i % 2 == 0 ? -2 : 2, 18, i < 2 ? 4 : -4));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(CreeperRenderState state) {
        // Only the head turns here; Minecraft's CreeperModel also swings the four legs from the
        // walk animation position and speed, so these legs stay in their baked pose.
        super.setupAnim(state);
        head.yRot = state.yRot * ((float) Math.PI / 180);
        head.xRot = state.xRot * ((float) Math.PI / 180);
    }
}
