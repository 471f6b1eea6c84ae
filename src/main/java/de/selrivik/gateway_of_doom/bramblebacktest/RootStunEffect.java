package de.selrivik.gateway_of_doom.bramblebacktest;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class RootStunEffect extends MobEffect {
    public RootStunEffect() {
        super(MobEffectCategory.HARMFUL, 0x4E6B2A);
        // As with root_bound, -1.0 ADD_MULTIPLIED_TOTAL brings movement and jumping to zero; the
        // other actions are refused by BossBootstrap's callbacks through stunned().
        addAttributeModifier(Attributes.MOVEMENT_SPEED, RunenwurzTest.id("root_stun_movement"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, RunenwurzTest.id("root_stun_jump"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static boolean stunned(Player player) {
        return player.hasEffect(RunenwurzTest.stun());
    }
}
