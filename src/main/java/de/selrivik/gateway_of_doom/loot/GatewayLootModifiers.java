/*
 * Registers the eye loot modifier codec as "gateway_of_doom:gateway_eye" among global loot
 * modifier serializers, so data files can name it by that id. The entry is added only once
 * register has been called with the mod event bus.
 */
package de.selrivik.gateway_of_doom.loot;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class GatewayLootModifiers {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
        DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "gateway_of_doom");

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<GatewayEyeLootModifier>> GATEWAY_EYE =
        SERIALIZERS.register("gateway_eye", () -> GatewayEyeLootModifier.CODEC);

    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }
}
