/*
 * Wires the mod into the game: the constructor loads the config, builds the mob-drop index,
 * registers sounds, blocks, components, items, entities, networking, the scheduler and protection
 * events, then subscribes instance handlers on the Forge game bus. A static concurrent set of
 * active portals is filled through registerActivePortal and unregisterActivePortal and read by the
 * per-level and per-owner limit checks. Mob deaths look up a volatile, immutable index keyed by
 * dimension and mob type to roll eye drops. Chest loot tables get extra eye pools when loaded, and
 * server stop clears boss bars, releases chunk tickets and empties the portal set.
 */
package de.selrivik.gateway_of_doom;

import de.selrivik.gateway_of_doom.automation.GatewayAutomaticScheduler;
import de.selrivik.gateway_of_doom.block.ModBlocks;
import de.selrivik.gateway_of_doom.block.PortalWardBlock;
import de.selrivik.gateway_of_doom.command.GatewayCommand;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;
import de.selrivik.gateway_of_doom.diagnostic.GatewayTechnicalRules;
import de.selrivik.gateway_of_doom.entity.GatewayChunkTicketManager;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;
import de.selrivik.gateway_of_doom.entity.ModEntities;
import de.selrivik.gateway_of_doom.gateway.PlayerGatewayLimit;
import de.selrivik.gateway_of_doom.item.EyeData;
import de.selrivik.gateway_of_doom.item.EyeDesign;
import de.selrivik.gateway_of_doom.item.ModComponents;
import de.selrivik.gateway_of_doom.item.ModItems;
import de.selrivik.gateway_of_doom.network.ConfigSyncS2CPayload;
import de.selrivik.gateway_of_doom.network.GatewayNetworking;
import de.selrivik.gateway_of_doom.protection.PortalProtectionManager;
import de.selrivik.gateway_of_doom.sound.ModSounds;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.SetComponentsFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("gateway_of_doom")
public class GatewayOfDoom {

    public static final String MOD_ID = "gateway_of_doom";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * A ConcurrentHashMap key set lets portals be added or removed while the limit checks iterate
     * it, without a ConcurrentModificationException; iteration is weakly consistent.
     */
    private static final Set<GatewayPortalEntity> ACTIVE_PORTALS = ConcurrentHashMap.newKeySet();
    /**
     * Starts empty, so no mob drops happen before the first rebuild; it is replaced wholesale, and
     * volatile makes readers see either the old or the new complete map.
     */
    private static volatile Map<String, List<GatewayConfig.DifficultyConfig>> MOB_DROP_INDEX = Map.of();

  public static void registerActivePortal(GatewayPortalEntity portal) { ACTIVE_PORTALS.add(portal); }
    public static void unregisterActivePortal(GatewayPortalEntity portal) { ACTIVE_PORTALS.remove(portal); }
    /**
     * Returns an immutable snapshot, so callers can iterate it freely and cannot change the live
     * set.
     */
    public static List<GatewayPortalEntity> activePortals() { return List.copyOf(ACTIVE_PORTALS); }

    /**
     * Counts portals that are not removed, belong to ownerId, and whose spawn source
     * PlayerGatewayLimit.countsStoredPortal accepts; a null owner yields 0.
     */
    public static int countActivePortals(java.util.UUID ownerId) {
        if (ownerId == null) return 0;
        int count = 0;
        for (GatewayPortalEntity portal : ACTIVE_PORTALS) {
            if (!portal.isRemoved()
                    && ownerId.equals(portal.getOwnerId())
                    && PlayerGatewayLimit.countsStoredPortal(portal.getSpawnSource())) count++;
        }
        return count;
    }

    /**
     * A null owner never hits the limit; with a configured limit of 2 and two counted portals, 2
     * >= 2 returns true.
     */
    public static boolean hasReachedPlayerPortalLimit(java.util.UUID ownerId) {
        return ownerId != null && countActivePortals(ownerId) >= GatewayConfig.getInstance().getMaxActivePortalsPerPlayer();
    }

    /**
     * Level membership is tested by reference equality on the level object; a null owner skips the
     * player limit, so with 3 portals in the level the result is true and with 4 it is false.
     */
    public static boolean canOpenPortal(net.minecraft.server.level.ServerLevel level, java.util.UUID ownerId) {
        int inLevel = 0;
        for (GatewayPortalEntity portal : ACTIVE_PORTALS) {
            if (!portal.isRemoved() && portal.level() == level) inLevel++;
        }
        // at most 4 open portals per level
        return inLevel < 4 && !hasReachedPlayerPortalLimit(ownerId);
    }

    // index key combining dimension and mob type id
    private static String dropKey(String dimension, String mobId) { return dimension + "\0" + mobId; }

    /**
     * Adds each mob-drop-enabled profile under every pairing of its findable dimensions with its
     * drops whose chance is above 0; a profile with dimensions overworld and nether and drops
     * zombie 5% and skeleton 0% lands under the two zombie keys only.
     */
    public static void rebuildMobDropIndex() {
        Map<String, java.util.List<GatewayConfig.DifficultyConfig>> next = new java.util.LinkedHashMap<>();
        for (GatewayConfig.DifficultyConfig profile : GatewayConfig.getInstance().getProfiles().values()) {
            if (!profile.isMobDropsEnabled()) continue;
            for (String dimension : profile.getFindableDimensions()) {
                for (GatewayConfig.MobDropEntry drop : profile.getMobDrops()) {
                    if (drop.getDropChancePercent() <= 0.0D) continue;
                    next.computeIfAbsent(dropKey(dimension, drop.getMobType()), ignored -> new java.util.ArrayList<>()).add(profile);
                }
            }
        }
        // Each list is copied with List.copyOf, keeping profile order per key; Map.copyOf does not
        // keep the LinkedHashMap's key order, which lookups never need.
        Map<String, java.util.List<GatewayConfig.DifficultyConfig>> immutable = new java.util.LinkedHashMap<>();
        next.forEach((key, value) -> immutable.put(key, java.util.List.copyOf(value)));
        // A single volatile write publishes the finished map, so a concurrent onLivingDeath never
        // sees a half-built index.
        MOB_DROP_INDEX = Map.copyOf(immutable);
    }

    /**
     * Serialises the config once and sends that one payload to each player online now; players who
     * join later get it from onPlayerLogin instead.
     */
    public static void syncConfig(net.minecraft.server.MinecraftServer server) {
        ConfigSyncS2CPayload payload = new ConfigSyncS2CPayload(GatewayConfig.getInstance().exportToJson());
        for (net.minecraft.server.level.ServerPlayer player : server.getPlayerList().getPlayers()) {
            GatewayNetworking.CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
        }
    }
    /**
     * Reloads with the currently selected pack ids, which reloads loot tables and so runs
     * onLootTableLoad again against the current config.
     */
    public static void reloadServerResources(net.minecraft.server.MinecraftServer server) {
        server.reloadResources(server.getPackRepository().getSelectedIds());
    }

    /**
     * The config must load before rebuildMobDropIndex, because the index is built entirely from
     * the loaded profiles.
     */
    public GatewayOfDoom(FMLJavaModLoadingContext context) {
        LOGGER.info("Gateway of Doom wird geladen...");
        IEventBus modBus = context.getModEventBus();
        GatewayConfig.getInstance().load();
        rebuildMobDropIndex();
        ModSounds.register(modBus);
        ModBlocks.register(modBus);
        ModComponents.register(modBus);
        ModItems.register(modBus);
        ModEntities.register(modBus);
        GatewayNetworking.register();
        GatewayAutomaticScheduler.register();
        PortalProtectionManager.registerEvents();

        // Listeners are method references bound to this instance, and Forge picks each event type
        // from the handler's parameter.
        IEventBus gameBus = MinecraftForge.EVENT_BUS;
        gameBus.addListener(this::onRegisterCommands);
        gameBus.addListener(this::onPlayerChangedDimension);
        gameBus.addListener(this::onServerStopping);
        gameBus.addListener(this::onLivingDeath);
        gameBus.addListener(this::onLootTableLoad);
        gameBus.addListener(this::onServerStarted);
        gameBus.addListener(this::onServerTick);
        gameBus.addListener(this::onChunkLoad);
        gameBus.addListener(this::onBlockBreak);
        gameBus.addListener(this::onPlayerLogin);
        gameBus.addListener(this::onPlayerLogout);

        LOGGER.info("Gateway of Doom geladen!");
    }

    /**
     * Starts the scheduler first, then the protection manager, with the same server.
     */
    private void onServerStarted(net.minecraftforge.event.server.ServerStartedEvent event) {
        GatewayAutomaticScheduler.onServerStarted(event.getServer());
        PortalProtectionManager.onServerStarted(event.getServer());
    }

    /**
     * The Post event fires after each server tick, so both managers run once per tick.
     */
    private void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent.Post event) {
        GatewayAutomaticScheduler.onServerTick(event.getServer());
        PortalProtectionManager.onServerTick(event.getServer());
    }

    /**
     * The instanceof test drops client-side chunk loads, so protection only tracks chunks in
     * server levels.
     */
    private void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel level) {
            PortalProtectionManager.onChunkLoaded(level, event.getChunk().getPos());
        }
    }

    /**
     * Only the joining player gets the full config JSON; everyone else keeps what they already
     * have.
     */
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            GatewayNetworking.CHANNEL.send(new ConfigSyncS2CPayload(GatewayConfig.getInstance().exportToJson()),
                    PacketDistributor.PLAYER.with(player));
            PortalProtectionManager.onPlayerSeen(player.getServer(), player.getUUID());
        }
    }

    /**
     * Besides marking the player seen, this drops the player's networking rate-limit state keyed
     * by UUID.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            PortalProtectionManager.onPlayerSeen(player.getServer(), player.getUUID());
            GatewayNetworking.clearRateLimit(player.getUUID());
        }
    }

    /**
     * Breaking a PortalWardBlock in a server level is allowed for the ward's owner or a player
     * with permission level 2 or higher; anyone else sees an action-bar message and the break is
     * cancelled.
     */
    private void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getState().getBlock() instanceof PortalWardBlock
                && event.getLevel() instanceof net.minecraft.server.level.ServerLevel level) {
            boolean owner = PortalProtectionManager.isOwner(level, event.getPos(), event.getPlayer().getUUID());
            boolean operator = event.getPlayer().hasPermissions(2);
            if (!owner && !operator) {
                event.getPlayer().displayClientMessage(Component.translatable("gateway_of_doom.ward.not_owner"), true);
                event.setCanceled(true);
            }
        }
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        GatewayCommand.register(event.getDispatcher());
    }

    /**
     * Scans every entity in every loaded level and removes the player from each portal's boss bar,
     * so the cost grows with the number of loaded entities.
     */
    private void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof GatewayPortalEntity portal)
                    portal.removeBossBarPlayer(player);
            }
        }
    }

    /**
     * Boss bars are cleared and chunk tickets released before the set is emptied; the static set
     * outlives the server, so clearing it lets a later start in the same process begin empty.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        GatewayDiagnosticTest.shutdown(event.getServer());
        GatewayAutomaticScheduler.onServerStopping(event.getServer());
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof GatewayPortalEntity portal)
                    portal.clearBossBar();
            }
        }
        GatewayChunkTicketManager.releaseAll(event.getServer());
        ACTIVE_PORTALS.clear();
    }

    /**
     * Entities tagged gateway_of_doom_mob never drop eyes; others are looked up by dimension id
     * and entity type id, and each profile under that key rolls on its own.
     */
    private void onLivingDeath(LivingDeathEvent event) {
        var entity = event.getEntity();
        if (entity.getTags().contains("gateway_of_doom_mob")) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;

        String dim   = serverLevel.dimension().location().toString();
        String mobId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();

        for (var dc : MOB_DROP_INDEX.getOrDefault(dropKey(dim, mobId), java.util.List.of())) {
            // The chance is read again at death time, so a profile whose chance is now 0 is
            // skipped even if the index is stale; the roll is nextDouble() * 100, a value in 0 to
            // 100.
            double chancePercent = dc.getMobDropChancePercentFor(mobId);
            if (chancePercent <= 0.0D || !GatewayTechnicalRules.chanceSucceeds(
                    chancePercent, serverLevel.getRandom().nextDouble() * 100.0D)) {
                continue;
            }
            // Each successful roll spawns one eye at the mob's position, so a mob matched by
            // several profiles can drop several eyes.
            serverLevel.addFreshEntity(new ItemEntity(serverLevel,
                    entity.getX(), entity.getY(), entity.getZ(),
                    ModItems.createEyeStack(dc, 1)));
        }
    }

    /**
     * Each profile with chest drops enabled is matched against the full table id through
     * chestProfileMatches, and each match adds one pool that can yield a devil eye carrying that
     * profile's EyeData and custom model data.
     */
    private void onLootTableLoad(LootTableLoadEvent event) {
        ResourceLocation id = event.getName();

        String tableId = id.toString();
        String tablePath = id.getPath();
        boolean isChestTable = tablePath.startsWith("chests/");

        for (var dc : GatewayConfig.getInstance().getProfiles().values()) {
            if (!dc.isChestDropsEnabled()) continue;

            boolean matches = GatewayTechnicalRules.chestProfileMatches(dc, tableId);

            if (!matches) continue;

            // randomChance reads the value as a probability, so 0.25 adds an eye to about a
            // quarter of generated loots and 1 or more to every one.
            float chance = (float) dc.getChestDropChance();
            if (chance <= 0f) continue;

            LootPoolSingletonContainer.Builder<?> entry = LootItem.lootTableItem(ModItems.DEVIL_EYE.get())
                    .apply(SetComponentsFunction.setComponent(ModComponents.EYE_DATA.get(),
                            new EyeData(dc.getId(), dc.getColorRGB(), dc.getPortalStyle(), dc.getEyeDesign())))
                    .apply(SetComponentsFunction.setComponent(DataComponents.CUSTOM_MODEL_DATA,
                            new CustomModelData(EyeDesign.fromId(dc.getEyeDesign()).getLegacyCustomModelData())));

            // The item name is set only for a non-empty display name and is used as a translation
            // key; a key with no translation is shown as the raw key.
            if (dc.getDisplayName() != null && !dc.getDisplayName().isEmpty()) {
                entry = entry.apply(SetComponentsFunction.setComponent(DataComponents.ITEM_NAME,
                        Component.translatable(dc.getDisplayName())));
            }

            // Each matching profile adds its own single-roll pool, so one chest can yield eyes
            // from several profiles.
            LootPool pool = LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1f))
                    .add(entry)
                    .when(LootItemRandomChanceCondition.randomChance(chance))
                    .build();

            event.getTable().addPool(pool);
        }
    }

}
