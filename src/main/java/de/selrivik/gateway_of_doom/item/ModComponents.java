/*
 * Registers the gateway_of_doom:eye data component, which stores EyeData on item stacks, is saved
 * with the stack and is synced to clients. Registration runs when the class loads; initialize only
 * logs, and calling it forces that load.
 */
package de.selrivik.gateway_of_doom.item;

import de.selrivik.gateway_of_doom.Gateway_of_doom;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ModComponents {
    public static void initialize() {
        Gateway_of_doom.LOGGER.info("Registriere Components für gateway_of_doom");
    }

    public static final DataComponentType<EyeData> EYE_DATA = Registry.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("gateway_of_doom", "eye"),
        DataComponentType.<EyeData>builder()
            .persistent(EyeData.CODEC)
            .networkSynchronized(EyeData.STREAM_CODEC)
            .build()
    );
}
