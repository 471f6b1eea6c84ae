/*
 * Intercepts EntityType.by, which reads an entity's type from saved data. For a fixed set of ids
 * in the gateway_of_doom namespace it answers directly with the mod's EntityType constant; any
 * other id falls through to the normal lookup unchanged.
 */
package de.selrivik.gateway_of_doom.mixin;

import de.selrivik.gateway_of_doom.bramblebacktest.RunenwurzTest;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.phoenixtest.VoidwingTest;
import de.selrivik.gateway_of_doom.sensenmanntest.SensenmannTest;

import java.util.Optional;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityType.class)
public abstract class MobEntityIdMixin {

    /**
     * Resolves the mod's saved mob type identifiers, including old ones, before the
     * registry lookup so chunks do not discard the saved entities.
     */
    @Inject(method = "by(Lnet/minecraft/world/level/storage/ValueInput;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true)
    private static void gatewayOfDoom$loadLegacyMob(ValueInput input, CallbackInfoReturnable<Optional<EntityType<?>>> result) {
        // A missing id yields the fallback given here, which matches no case, so the normal lookup
        // runs.
        EntityType<?> legacyType = switch (input.getStringOr("id", "")) {
            // Each of the first three types accepts two ids. For example, both
            // gateway_of_doom:sensenmann_test and gateway_of_doom:sensenmann map to
            // SensenmannTest.TYPE, so entities saved under either name load as the same type.
            case "gateway_of_doom:sensenmann_test", "gateway_of_doom:sensenmann" -> SensenmannTest.TYPE;
            case "gateway_of_doom:runenwurz_test", "gateway_of_doom:runenwurz" -> RunenwurzTest.TYPE;
            case "gateway_of_doom:leerenschwinge_test", "gateway_of_doom:leerenschwinge" -> VoidwingTest.TYPE;
            // The remaining ids map one-to-one to ModEntities constants. A saved id without a case
            // here is resolved only by the registry lookup.
            case "gateway_of_doom:azure_blade" -> ModEntities.AZURE_BLADE;
            case "gateway_of_doom:skeleton_creeper" -> ModEntities.SKELETON_CREEPER;
            case "gateway_of_doom:ember_creeper" -> ModEntities.EMBER_CREEPER;
            case "gateway_of_doom:void_creeper" -> ModEntities.VOID_CREEPER;
            case "gateway_of_doom:ember_spider" -> ModEntities.EMBER_SPIDER;
            case "gateway_of_doom:void_spider" -> ModEntities.VOID_SPIDER;
            case "gateway_of_doom:ashen_zombie" -> ModEntities.ASHEN_ZOMBIE;
            case "gateway_of_doom:void_zombie" -> ModEntities.VOID_ZOMBIE;
            case "gateway_of_doom:rogue" -> ModEntities.ROGUE;
            case "gateway_of_doom:ember_rogue" -> ModEntities.EMBER_ROGUE;
            case "gateway_of_doom:void_rogue" -> ModEntities.VOID_ROGUE;
            case "gateway_of_doom:ember_phantom" -> ModEntities.EMBER_PHANTOM;
            case "gateway_of_doom:void_phantom" -> ModEntities.VOID_PHANTOM;
            case "gateway_of_doom:moss_golem" -> ModEntities.MOSS_GOLEM;
            case "gateway_of_doom:ember_golem" -> ModEntities.EMBER_GOLEM;
            case "gateway_of_doom:void_golem" -> ModEntities.VOID_GOLEM;
            default -> null;
        };
        // The return value is set only on a match, because setting it cancels the vanilla lookup;
        // with no match the original method runs as usual.
        if (legacyType != null) {
            result.setReturnValue(Optional.of(legacyType));
        }
    }
}
