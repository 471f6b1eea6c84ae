package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.GatewayOfDoom;
import de.selrivik.gateway_of_doom.client.screen.GatewayConfigScreen;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.item.EyeData;
import de.selrivik.gateway_of_doom.item.ModComponents;
import de.selrivik.gateway_of_doom.item.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side event subscriber for the Gateway of Doom mod.
 *
 * <p>Wires up client-only concerns: entity renderer registration, item-stack
 * color tinting (driven by {@link ModComponents#EYE_DATA}), the config-screen
 * opener and the creative-tab refresh.
 */
@Mod.EventBusSubscriber(modid = GatewayOfDoom.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class GatewayOfDoomClient {

	/**
	 * Holds only static event handlers and is never instantiated.
	 */
	private GatewayOfDoomClient() {}

	/**
	 * Registers entity renderers for the thrown gateway and the gateway portal.
	 */
	@SubscribeEvent
	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// ThrownItemRenderer is the standard renderer for item-throwable entities.
		event.registerEntityRenderer(ModEntities.THROWN_GATEWAY.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer(ModEntities.GATEWAY_PORTAL.get(), GatewayPortalEntityRenderer::new);
	}

	/**
	 * Applies a tint to layer 0 of every {@link ModItems#DEVIL_EYE} ItemStack,
	 * driven by the {@link ModComponents#EYE_DATA} component. Other layers, and
	 * stacks without the component, stay uncolored.
	 *
	 * <p>Alpha is forced opaque.
	 */
	@SubscribeEvent
	public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
		event.register((stack, tintIndex) -> {
			// Only layer 0 is tinted; white leaves other layers unchanged.
			if (tintIndex != 0) return 0xFFFFFFFF;
			EyeData data = stack.get(ModComponents.EYE_DATA.get());
			// The mask drops any alpha stored in the color and forces it opaque, e.g. 0x12FF8800
			// becomes 0xFFFF8800.
			return data != null ? (0xFF000000 | (data.color() & 0xFFFFFF)) : 0xFFFFFFFF;
		}, ModItems.DEVIL_EYE.get());
	}

	/**
	 * Opens the in-game config screen for the given serialized config,
	 * parsed with {@link GatewayConfig#parse(String)}.
	 */
	public static void openConfigScreen(String json) {
		Minecraft client = Minecraft.getInstance();
		client.setScreen(new GatewayConfigScreen(GatewayConfig.parse(json)));
	}

	/**
	 * Rebuilds the creative-tab contents client-side. Does nothing without a
	 * client level and player.
	 *
	 * <p>Any error is swallowed on purpose.
	 */
	public static void refreshCreativeTab() {
		try {
			Minecraft client = Minecraft.getInstance();
			// There is no level or player outside a world, for example on the title screen.
			if (client.level == null || client.player == null) return;
			// Operator items are shown only when the option is on and the player may use
			// game-master blocks.
			boolean op = client.options.operatorItemsTab().get() && client.player.canUseGameMasterBlocks();
			CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(
					client.level.enabledFeatures(),
					op,
					client.level.registryAccess());
			// Rebuilds the tab with the level's current enabled features and registry access.
			ModItems.GATEWAY_TAB.get().buildContents(params);
		} catch (Exception ignored) {}
	}
}
