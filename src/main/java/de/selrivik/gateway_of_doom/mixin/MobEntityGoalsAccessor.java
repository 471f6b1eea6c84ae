/*
 * Exposes a Mob's goal and target selectors; callers cast a Mob to this interface.
 */
package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor auf die goalSelector/targetSelector-Felder von MobEntity.
 */
@Mixin(Mob.class)
public interface MobEntityGoalsAccessor {
    /**
     * Returns the goalSelector field itself.
     */
    @Accessor("goalSelector")
    GoalSelector gateway$getGoalSelector();

    /**
     * Returns the targetSelector field itself.
     */
    @Accessor("targetSelector")
    GoalSelector gateway$getTargetSelector();
}
