/*
 * Registers the stunned mob effect in the built-in effect registry during class initialisation and
 * hands it out as a registry holder. register() is empty; calling it only triggers that
 * initialisation.
 */
package de.selrivik.gateway_of_doom.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public final class ModGolemEffects {
    private static final MobEffect STUNNED = Registry.register(
            BuiltInRegistries.MOB_EFFECT,
            Identifier.fromNamespaceAndPath("gateway_of_doom", "stunned"),
            new GolemStunEffect());

    private ModGolemEffects() {
    }

    public static Holder<MobEffect> stunned() {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(STUNNED);
    }

    public static void register() {
    }
}
