// Stand-in for Minecraft's SpiderModel: head, two body parts and eight splayed legs; the head follows the look.
package net.minecraft.client.model.monster.spider;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SpiderModel extends EntityModel<LivingEntityRenderState> {
    private static final String[] LEGS = {"hind", "middle_hind", "middle_front", "front"};
    private static final float[] LEG_YAW = {0.7853982F, 0.3926991F, -0.3926991F, -0.7853982F};
    private static final float[] LEG_ROLL = {-0.7853982F, -0.58119464F, -0.58119464F, -0.7853982F};
    private final ModelPart head;

    public SpiderModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
    }

    public static LayerDefinition createSpiderBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(32, 4).addBox(-4, -4, -8, 8, 8, 8), PartPose.offset(0, 15, -3));
        root.addOrReplaceChild("body0", CubeListBuilder.create().addBox(-3, -3, -3, 6, 6, 6), PartPose.offset(0, 15, 0));
        root.addOrReplaceChild("body1", CubeListBuilder.create().texOffs(0, 12).addBox(-5, -4, -6, 10, 8, 12), PartPose.offset(0, 15, 9));
        for (int i = 0; i < 4; i++) {
            float z = 2 - i;
            root.addOrReplaceChild("right_" + LEGS[i] + "_leg", CubeListBuilder.create().texOffs(18, 0).addBox(-15, -1, -1, 16, 2, 2),
                    PartPose.offsetAndRotation(-4, 15, z, 0, LEG_YAW[i], LEG_ROLL[i]));
            root.addOrReplaceChild("left_" + LEGS[i] + "_leg", CubeListBuilder.create().texOffs(18, 0).addBox(-1, -1, -1, 16, 2, 2),
                    PartPose.offsetAndRotation(4, 15, z, 0, -LEG_YAW[i], -LEG_ROLL[i]));
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // Only the head follows the look here; Minecraft's SpiderModel also swings and lifts all
        // eight legs from the walk animation, so these stay splayed at LEG_YAW and LEG_ROLL.
        super.setupAnim(state);
        head.yRot = state.yRot * ((float) Math.PI / 180);
        head.xRot = state.xRot * ((float) Math.PI / 180);
    }
}
