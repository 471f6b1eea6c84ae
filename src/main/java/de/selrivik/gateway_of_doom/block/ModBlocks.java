/*
 * Creates five portal ward blocks, sized 1 to 5, and registers them under the gateway_of_doom
 * namespace when the class first loads. It also hooks the block-break check that guards them. All
 * wards share one set of properties, and only their size and light level differ.
 */
package de.selrivik.gateway_of_doom.block;

import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModBlocks {
	public static final PortalWardBlock PORTAL_WARD_1 = registerWard("portal_ward_1", 1);

	public static final PortalWardBlock PORTAL_WARD_2 = registerWard("portal_ward_2", 2);

	public static final PortalWardBlock PORTAL_WARD_3 = registerWard("portal_ward_3", 3);

	public static final PortalWardBlock PORTAL_WARD_4 = registerWard("portal_ward_4", 4);

	public static final PortalWardBlock PORTAL_WARD_5 = registerWard("portal_ward_5", 5);

	private ModBlocks() {
	}

	/**
	 * The registry key is built first because the properties need it through setId before the
	 * block is constructed. Hardness is 25 and blast resistance is 1200. Light is 2 + size, so
	 * size 1 gives 3 and size 5 gives 7.
	 */
	private static PortalWardBlock registerWard(String name, int size) {
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("gateway_of_doom", name));
		PortalWardBlock block = new PortalWardBlock(size, BlockBehaviour.Properties.of()
				.setId(key)
				.mapColor(MapColor.COLOR_BLACK)
				.sound(SoundType.LODESTONE)
				.strength(25.0F, 1200.0F)
				.lightLevel(state -> 2 + size)
				.pushReaction(PushReaction.IMMOVEABLE));
		return Registry.register(BuiltInRegistries.BLOCK, key.identifier(), block);
	}

	/**
	 * Makes repeat calls to initialize() return at once, so the listeners are not registered twice
	 * and the break check does not run twice per break.
	 */
	private static boolean eventsRegistered;

	/** Registers the protection events and lets only the owner or an operator break a portal ward. */
	public static void initialize() {
		if (eventsRegistered) return;
		eventsRegistered = true;
		PortalProtectionManager.registerEvents();
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
			// Blocks that are not wards, and any level that is not a server level, pass through
			// unchanged; returning false cancels the break.
			if (!(state.getBlock() instanceof PortalWardBlock) || !(level instanceof ServerLevel serverLevel)) return true;
			boolean owner = PortalProtectionManager.isOwner(serverLevel, pos, player.getUUID());
			boolean operator = player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
			if (!owner && !operator) {
				player.sendOverlayMessage(Component.translatable("gateway_of_doom.ward.not_owner"));
				return false;
			}
			return true;
		});
	}
}
