// Stand-in for Minecraft's PhantomModel: body with wings, tail and head; the wings flap with age.
package net.minecraft.client.model.monster.phantom;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;

public class PhantomModel extends EntityModel<PhantomRenderState> {
    private final ModelPart leftWing, rightWing;

    public PhantomModel(ModelPart root) {
        super(root);
        ModelPart body = root.getChild("body");
        leftWing = body.getChild("left_wing_base");
        rightWing = body.getChild("right_wing_base");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body",
                CubeListBuilder.create().addBox(-3, -2, -8, 5, 3, 9), PartPose.rotation(-0.1F, 0, 0));
        body.addOrReplaceChild("tail_base", CubeListBuilder.create().texOffs(3, 20).addBox(-2, 0, 0, 3, 2, 6), PartPose.offset(0, -2, 1))
                .addOrReplaceChild("tail_tip", CubeListBuilder.create().texOffs(4, 29).addBox(-1, 0, 0, 1, 1, 6), PartPose.offset(0, 0.5F, 6));
        body.addOrReplaceChild("left_wing_base", CubeListBuilder.create().texOffs(23, 12).addBox(0, 0, 0, 6, 2, 9), PartPose.offsetAndRotation(2, -2, -8, 0, 0, 0.1F))
                .addOrReplaceChild("left_wing_tip", CubeListBuilder.create().texOffs(16, 24).addBox(0, 0, 0, 13, 1, 9), PartPose.offsetAndRotation(6, 0, 0, 0, 0, 0.1F));
        body.addOrReplaceChild("right_wing_base", CubeListBuilder.create().texOffs(23, 12).addBox(-6, 0, 0, 6, 2, 9), PartPose.offsetAndRotation(-3, -2, -8, 0, 0, -0.1F))
                .addOrReplaceChild("right_wing_tip", CubeListBuilder.create().texOffs(16, 24).addBox(-13, 0, 0, 13, 1, 9), PartPose.offsetAndRotation(-6, 0, 0, 0, 0, -0.1F));
        body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -2, -5, 7, 3, 5), PartPose.offsetAndRotation(0, 1, -7, 0.2F, 0, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(PhantomRenderState state) {
        super.setupAnim(state);
        // The wing bases alone swing here, timed by age with a fixed 0.4 radian amplitude;
        // Minecraft's PhantomModel times the flap from the phantom's flap time and also moves the
        // wing tips and tail.
        float flap = (float) Math.cos(state.ageInTicks * 0.3F) * 0.4F;
        leftWing.zRot += flap;
        rightWing.zRot -= flap;
    }
}
