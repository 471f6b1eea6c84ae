// Stand-in for Minecraft's ArmedEntityRenderState: main arm and the items in both hands.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public ItemStack rightHandItem = ItemStack.EMPTY, leftHandItem = ItemStack.EMPTY;

    /**
     * Keeps the raw stacks and ignores items and partial; Minecraft resolves each hand's item
     * through the resolver.
     */
    public static void extractArmedEntityRenderState(LivingEntity entity, ArmedEntityRenderState state,
            ItemModelResolver items, float partial) {
        state.mainArm = entity.getMainArm();
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        state.rightHandItem = right ? entity.getMainHandItem() : entity.getOffhandItem();
        state.leftHandItem = right ? entity.getOffhandItem() : entity.getMainHandItem();
    }
}
