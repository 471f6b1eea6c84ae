// Stand-in for Minecraft's TargetingConditions: only its Selector filter, as target goals take it.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
