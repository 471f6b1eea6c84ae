/*
 * Harmful effect whose two modifiers use ADD_MULTIPLIED_TOTAL with -1.0: each value becomes value
 * × (1 − 1) = 0. The affected entity can therefore neither move nor jump.
 */
package de.selrivik.gateway_of_doom.bramblebacktest;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class RootBoundEffect extends MobEffect {
    public RootBoundEffect() {
        super(MobEffectCategory.HARMFUL, 0x619A38);
        addAttributeModifier(Attributes.MOVEMENT_SPEED, RunenwurzTest.id("rooted_movement"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, RunenwurzTest.id("rooted_jump"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
