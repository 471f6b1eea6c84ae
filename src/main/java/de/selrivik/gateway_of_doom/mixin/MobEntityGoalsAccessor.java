package de.selrivik.gateway_of_doom.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor auf die goalSelector/targetSelector-Felder von MobEntity.
 */
@Mixin(class_1308.class)
public interface MobEntityGoalsAccessor {
    /**
     * The field name strings must match the target class's fields exactly, or the accessor cannot
     * be applied.
     */
    @Accessor("field_6201")
    class_1355 gateway$getGoalSelector();

    @Accessor("field_6185")
    class_1355 gateway$getTargetSelector();
}
