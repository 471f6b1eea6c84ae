package de.selrivik.gateway_of_doom;

import de.selrivik.gateway_of_doom.automation.GatewayAutomaticScheduler;
import de.selrivik.gateway_of_doom.block.ModBlocks;
import de.selrivik.gateway_of_doom.boss.BossBootstrap;
import de.selrivik.gateway_of_doom.command.GatewayCommand;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;
import de.selrivik.gateway_of_doom.diagnostic.GatewayTechnicalRules;
import de.selrivik.gateway_of_doom.entity.GatewayChunkTicketManager;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.entity.ModGolemEffects;
import de.selrivik.gateway_of_doom.gateway.PlayerGatewayLimit;
import de.selrivik.gateway_of_doom.item.ModComponents;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.network.ConfigSyncS2CPayload;
import de.selrivik.gateway_of_doom.network.GatewayNetworking;
import de.selrivik.gateway_of_doom.network.OpenConfigS2CPayload;
import de.selrivik.gateway_of_doom.sound.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gateway_of_doom implements ModInitializer {
	public static final String MOD_ID = "gateway_of_doom";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static final Set<GatewayPortalEntity> ACTIVE_PORTALS = ConcurrentHashMap.newKeySet();
	private static boolean reloadConfigResources;
	/** Maps a dimension and mob entity type id to the difficulty profiles that may drop eyes
	 *  for that mob. Rebuilt when the config changes, read when a monster dies. */
	private static volatile Map<String, List<GatewayConfig.DifficultyConfig>> MOB_DROP_INDEX = Map.of();

	private static String dropKey(String dimension, String mobId) {
		return dimension + "\u0000" + mobId;
	}

	public static void registerActivePortal(GatewayPortalEntity portal) {
		ACTIVE_PORTALS.add(portal);
	}

	public static void unregisterActivePortal(GatewayPortalEntity portal) {
		ACTIVE_PORTALS.remove(portal);
	}

	public static List<GatewayPortalEntity> activePortals() {
		return List.copyOf(ACTIVE_PORTALS);
	}

	public static boolean hasActivePortal(UUID ownerId) {
		return countActivePortals(ownerId) > 0;
	}

	public static int countActivePortals(UUID ownerId) {
		if (ownerId == null) return 0;
		int count = 0;
		for (GatewayPortalEntity portal : ACTIVE_PORTALS) {
			if (!portal.isRemoved() && ownerId.equals(portal.getOwnerId())
					&& PlayerGatewayLimit.countsStoredPortal(portal.getSpawnSource())) {
				count++;
			}
		}
		return count;
	}

	public static boolean hasReachedPlayerPortalLimit(UUID ownerId) {
		return ownerId != null && countActivePortals(ownerId)
				>= GatewayConfig.getInstance().getMaxActivePortalsPerPlayer();
	}

	public static boolean canOpenPortal(ServerLevel level, UUID ownerId) {
		int inLevel = 0;
		for (GatewayPortalEntity portal : ACTIVE_PORTALS) {
			if (!portal.isRemoved() && portal.level() == level) inLevel++;
		}
		return inLevel < 4 && !hasReachedPlayerPortalLimit(ownerId);
	}

	public static void syncConfig(MinecraftServer server) {
		ConfigSyncS2CPayload payload = new ConfigSyncS2CPayload(GatewayConfig.getInstance().exportForEditing());
		for (ServerLevel level : server.getAllLevels()) {
			for (ServerPlayer player : level.players()) {
				ServerPlayNetworking.send(player, payload);
			}
		}
	}

	/**
	 * Rebuilds the mob→profile index used to decide whether a killed mob drops
	 * eyes.
	 */
	public static void rebuildMobDropIndex() {
		Map<String, List<GatewayConfig.DifficultyConfig>> next = new LinkedHashMap<>();
		for (GatewayConfig.DifficultyConfig profile : GatewayConfig.getInstance().getProfiles().values()) {
			if (!GatewayConfig.getInstance().isProfileActive(profile)
					|| !profile.isMobDropsEnabled()) {
				continue;
			}
			for (String dimension : profile.getFindableDimensions()) {
				Set<String> indexedMobTypes = new HashSet<>();
				for (GatewayConfig.MobDropEntry drop : profile.getMobDrops()) {
					if (!indexedMobTypes.add(drop.getMobType())
							|| profile.getMobDropChancePercentFor(drop.getMobType()) <= 0) {
						continue;
					}
					next.computeIfAbsent(dropKey(dimension, drop.getMobType()), ignored -> new ArrayList<>()).add(profile);
				}
			}
		}
		Map<String, List<GatewayConfig.DifficultyConfig>> immutable = new LinkedHashMap<>();
		next.forEach((key, value) -> immutable.put(key, List.copyOf(value)));
		MOB_DROP_INDEX = Map.copyOf(immutable);
	}

	public static void reloadServerResources(MinecraftServer server) {
		server.reloadResources(server.getPackRepository().getSelectedIds())
				.thenRun(() -> server.execute(() -> sanitizeEquipmentRules(server, true)))
				.exceptionally(error -> {
					LOGGER.error("Ressourcen konnten nach der Config-Änderung nicht neu geladen werden.", error);
					return null;
				});
	}

	private static void sanitizeEquipmentRules(MinecraftServer server, boolean syncAfterChange) {
		int removed = GatewayConfig.getInstance().removeInvalidEquipmentRules();
		if (removed <= 0) return;
		LOGGER.warn("{} ungültige oder veraltete Ausrüstungsregel(n) wurden entfernt.", removed);
		if (!GatewayConfig.getInstance().saveWithRegistry(server.registryAccess())) {
			LOGGER.error("Bereinigte Ausrüstungsregeln konnten nicht gespeichert werden.");
			return;
		}
		if (syncAfterChange) syncConfig(server);
	}
	@Override
	public void onInitialize() {
		LOGGER.info("Gateway of Doom wird geladen...");
		GatewayChunkTicketManager.initialize();
		// The server-specific config is initialized later in SERVER_STARTING.
		GatewayConfig.getInstance().load();
		rebuildMobDropIndex();
		ServerLifecycleEvents.SERVER_STARTING.register(server -> {
			reloadConfigResources = GatewayConfig.initializeServerConfig(server.registryAccess());
			rebuildMobDropIndex();
		});
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			if (reloadConfigResources) {
				reloadConfigResources = false;
				reloadServerResources(server);
			}
		});

		ModComponents.initialize();
		ModSounds.initialize();
		ModGolemEffects.register();
		ModBlocks.initialize();
		ModItems.initialize();
		ModEntities.initialize();
		BossBootstrap.register();
		GatewayAutomaticScheduler.register();

		GatewayNetworking.registerPayloads();
		GatewayNetworking.registerServerReceiver();

		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			GatewayCommand.register(dispatcher);
		});

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			ServerPlayNetworking.send(handler.getPlayer(), new ConfigSyncS2CPayload(
					GatewayConfig.getInstance().exportForEditing()));
			notifyDefaultsAdmin(handler.getPlayer());
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				GatewayNetworking.clearRateLimit(handler.getPlayer().getUUID()));

		ServerLifecycleEvents.SERVER_STARTED.register(server ->
				sanitizeEquipmentRules(server, false));
		ServerTickEvents.END_SERVER_TICK.register(Gateway_of_doom::promptPortalContentSetup);

		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
			for (GatewayPortalEntity portal : activePortals()) {
				portal.removeBossBarPlayer(player);
			}
		});

		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			GatewayDiagnosticTest.shutdown(server);
			for (GatewayPortalEntity portal : activePortals()) {
				portal.clearBossBar();
			}
			GatewayChunkTicketManager.releaseAll(server);
			ACTIVE_PORTALS.clear();
		});

		// Mob-drop: for monsters killed by a player (not gateway mobs), look up the
		// dimension and mob type in the index; every matching profile that passes
		// its roll drops its configured eye.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (!(source.getEntity() instanceof ServerPlayer)) return;
			if (entity.entityTags().contains("gateway_of_doom_mob")) return;
			if (!(entity.level() instanceof ServerLevel serverLevel)) return;
			if (entity.getType().getCategory() != MobCategory.MONSTER) return;
			String dim = serverLevel.dimension().identifier().toString();
			String mobId = BuiltInRegistries.ENTITY_TYPE
					.getKey(entity.getType()).toString();
			for (GatewayConfig.DifficultyConfig dc : MOB_DROP_INDEX.getOrDefault(dropKey(dim, mobId), List.of())) {
				if (!GatewayTechnicalRules.mobProfileMatches(dc, dim, mobId,
						serverLevel.getRandom().nextDouble() * 100.0)) continue;
				serverLevel.addFreshEntity(new ItemEntity(serverLevel,
						entity.getX(), entity.getY(), entity.getZ(),
						ModItems.createEyeStack(dc, 1)));
			}
		});

		// Chest loot: add an eye pool to every loot table matched by an active profile.
		LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
			String tableId = key.identifier().toString();
			String tablePath = key.identifier().getPath();
			tablePath.startsWith("chests/");
			for (GatewayConfig.DifficultyConfig dc : GatewayConfig.getInstance().getProfiles().values()) {
				if (!GatewayConfig.getInstance().isProfileActive(dc)) continue;
				if (!GatewayTechnicalRules.chestProfileMatches(dc, tableId)) continue;
				float chance = (float) dc.getChestDropChance();
				if (chance <= 0) continue;

				LootPool pool = LootPool.lootPool()
						.setRolls(ContextIntProviders.exactly(1))
						.add(ModItems.createEyeLootEntry(dc))
						.when(LootItemRandomChanceCondition.randomChance(chance))
						.build();
				tableBuilder.pool(pool);
			}
		});

		LOGGER.info("Gateway of Doom geladen!");
	}

	private static void notifyDefaultsAdmin(ServerPlayer player) {
		if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
				&& GatewayConfig.getInstance().shouldNotifyDefaults(player.getUUID())) {
			player.sendSystemMessage(Component.translatable("doom.defaults.update_notice"));
		}
	}

	public static void promptPortalContentSetup(MinecraftServer server) {
		if (GatewayConfig.getInstance().isPortalContentSetupComplete()) return;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Skip players that joined less than 60 ticks ago.
			if (player.tickCount >= 60
					&& player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
					&& GatewayConfig.getInstance().shouldPromptPortalContentSetup(player.getUUID())) {
				ServerPlayNetworking.send(player, new OpenConfigS2CPayload(
						GatewayConfig.getInstance().exportForEditing()));
			}
		}
	}
}
