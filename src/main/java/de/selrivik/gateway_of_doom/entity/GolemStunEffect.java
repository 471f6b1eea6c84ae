/*
 * The stun as a harmful effect with its colour value and a movement-speed modifier of -1.0 applied
 * as ADD_MULTIPLIED_TOTAL, which multiplies final speed by 1 + (-1) = 0.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class GolemStunEffect extends MobEffect {

    public GolemStunEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B9E75);
        addAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                Identifier.fromNamespaceAndPath("gateway_of_doom", "golem_stun"),
                -1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
