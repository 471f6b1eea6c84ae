package de.selrivik.gateway_of_doom.network;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.automation.GatewayAutomaticScheduler;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Zentrale Netzwerkregistrierung für das Gateway-of-Doom-Mod.
 *
 * Payloads: gateway_of_doom:open_config, config_sync, open_ward_map (S2C) und save_config (C2S).
 * Die Client-Empfänger registriert Gateway_of_doomClient.
 */
public final class GatewayNetworking {
    /**
     * Maximale Länge der Config-JSON, die über das Netzwerk übertragen wird.
     */
    public static final int MAX_CONFIG_BYTES = 1024 * 1024;

    /**
     * Two seconds. A save by the same player within this window after their previous attempt is
     * rejected.
     */
    private static final long SAVE_COOLDOWN_NANOS = 2_000_000_000L;
    private static final Map<UUID, Long> LAST_SAVE =
            new ConcurrentHashMap<>();

    private GatewayNetworking() {}

    /**
     * Registriert alle Payload-Typen.
     */
    public static void registerPayloads() {
        // ===== S2C (Server → Client) =====

        PayloadTypeRegistry.playS2C().register(OpenConfigS2CPayload.TYPE, OpenConfigS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ConfigSyncS2CPayload.TYPE, ConfigSyncS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenWardMapS2CPayload.TYPE, OpenWardMapS2CPayload.CODEC);

        // ===== C2S (Client → Server) =====

        PayloadTypeRegistry.playC2S().register(SaveConfigC2SPayload.TYPE, SaveConfigC2SPayload.CODEC);
    }

    /**
     * Fabric runs play receivers on the server thread, so the handler touches the world directly.
     */
    public static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(SaveConfigC2SPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The permission check comes before the cooldown, so refused players never enter
            // LAST_SAVE.
            if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                player.sendSystemMessage(Component.translatable("doom.menu.no_permission").withStyle(ChatFormatting.RED));
                answer(player, ConfigSaveFeedback.Status.DENIED);
                return;
            }
            try {
                // A config longer than one payload arrives in parts; nothing happens until the last.
                String json = ConfigSaveTransfer.join(player.getUUID(), payload.json());
                if (json == null) return;
                long now = System.nanoTime();
                // put records every attempt, including rejected ones. A client retrying more often
                // than every two seconds keeps being refused until it pauses.
                Long last = LAST_SAVE.put(player.getUUID(), now);
                if (last != null && now - last < SAVE_COOLDOWN_NANOS) {
                    answer(player, ConfigSaveFeedback.Status.COOLDOWN);
                    return;
                }
                // An edit started from a config that has changed since would undo that change.
                if (GatewayConfig.getInstance().isStaleEdit(json)) {
                    answer(player, ConfigSaveFeedback.Status.CONFLICT);
                    return;
                }

                // Einmal parsen, unabhängig speichern und erst bei Erfolg die Live-Config ersetzen.
                // A defaults or portal-content request is applied to a copy of the live config,
                // after a backup as /doom defaults makes.
                if (GatewayConfig.isRequest(json)) GatewayConfig.getInstance().backupBeforeDefaultsChange();
                GatewayConfig candidate = GatewayConfig.candidateForSave(json, GatewayConfig.getInstance());
                // Validation runs on the candidate before anything is written. An exception here
                // leaves both the live config and the file untouched.
                candidate.validateEquipmentEligibility();
                // Must be compared before replaceWith, while the live instance still holds the old
                // values.
                boolean reloadLootTables = GatewayConfig.getInstance().requiresLootTableReload(candidate);
                // Saved to disk before the swap, so a failed write leaves the running config
                // unchanged.
                if (!candidate.saveWithRegistry(player.level().getServer().registryAccess())) {
                    throw new IllegalStateException("Config-Datei konnte nicht gespeichert werden.");
                }
                GatewayConfig.getInstance().replaceWith(candidate);
                // These steps read the new live config. If one throws, the config is already saved
                // and replaced, yet the player still gets the error message.
                GatewayDiagnosticTest.stopIfDisabled(player.level().getServer());
                GatewayAutomaticScheduler.reload(player.level().getServer());
                Gateway_of_doom.rebuildMobDropIndex();
                if (reloadLootTables) {
                    Gateway_of_doom.reloadServerResources(player.level().getServer());
                }
                // Clients get the new config after the indexes are rebuilt. Command trees are then
                // resent to every online player.
                Gateway_of_doom.syncConfig(player.level().getServer());

                for (var online : player.level().getServer().getPlayerList().getPlayers()) {
                    player.level().getServer().getCommands().sendCommands(online);
                }

                player.sendSystemMessage(Component.translatable("doom.menu.saved").withStyle(ChatFormatting.GREEN));
                answer(player, ConfigSaveFeedback.Status.SAVED);
            } catch (Exception e) {
                Gateway_of_doom.LOGGER.error("Menü-Config konnte nicht übernommen werden!", e);
                player.sendSystemMessage(Component.translatable("doom.menu.save_error").withStyle(ChatFormatting.RED));
                answer(player, ConfigSaveFeedback.Status.FAILED);
            }
        });
    }

    /**
     * Entries stay until removed here. Otherwise the map keeps one timestamp for every player who
     * ever saved.
     */
    public static void clearRateLimit(UUID playerId) {
        LAST_SAVE.remove(playerId);
        ConfigSaveTransfer.clear(playerId);
    }

    /** The client's config screen reads this answer through ConfigSaveFeedback.decode. */
    private static void answer(ServerPlayer player, ConfigSaveFeedback.Status status) {
        ServerPlayNetworking.send(player, new ConfigSyncS2CPayload(ConfigSaveFeedback.encode(status)));
    }
}
