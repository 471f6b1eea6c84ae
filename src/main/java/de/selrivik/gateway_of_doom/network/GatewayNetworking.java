package de.selrivik.gateway_of_doom.network;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.automation.GatewayAutomaticScheduler;
import de.selrivik.gateway_of_doom.client.Gateway_of_doomClient;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.diagnostic.GatewayDiagnosticTest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.network.simple.SimpleProtocol;

/**
 * Zentrale Netzwerkregistrierung für das Gateway-of-Doom-Mod.
 *
 * Channel-Name: gateway_of_doom:main
 * Protokoll-Version: 1 (exakte Version muss auf Client UND Server übereinstimmen)
 */
public final class GatewayNetworking {
    /**
     * Maximale Länge der Config-JSON, die über das Netzwerk übertragen wird.
     */
    public static final int MAX_CONFIG_BYTES = 1024 * 1024;

    /**
     * Client and server must carry exactly this version. Changing any payload layout needs a new
     * number.
     */
    private static final int PROTOCOL_VERSION = 1;

    /**
     * Two seconds. A save by the same player within this window after their previous attempt is
     * rejected.
     */
    private static final long SAVE_COOLDOWN_NANOS = 2_000_000_000L;
    private static final Map<UUID, Long> LAST_SAVE =
            new ConcurrentHashMap<>();

    public static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("gateway_of_doom", "main"))
            .networkProtocolVersion(PROTOCOL_VERSION)
            .acceptedVersions(Channel.VersionTest.exact(PROTOCOL_VERSION))
            .simpleChannel();

    private GatewayNetworking() {}

    /**
     * Registriert alle Paket-Handler.
     */
    public static void register() {
        SimpleProtocol<RegistryFriendlyByteBuf, Object> play = CHANNEL.play();

        // ===== S2C (Server → Client) =====

        play.clientbound()
            .add(OpenConfigS2CPayload.class,
                    StreamCodec.ofMember(OpenConfigS2CPayload::encode, OpenConfigS2CPayload::decode),
                    GatewayNetworking::handleOpenConfig)
            .add(ConfigSyncS2CPayload.class,
                    StreamCodec.ofMember(ConfigSyncS2CPayload::encode, ConfigSyncS2CPayload::decode),
                    GatewayNetworking::handleConfigSync)
            .add(OpenWardMapS2CPayload.class,
                    StreamCodec.ofMember(OpenWardMapS2CPayload::encode, OpenWardMapS2CPayload::decode),
                    GatewayNetworking::handleOpenWardMap);

        // ===== C2S (Client → Server) =====

        play.serverbound()
            .add(SaveConfigC2SPayload.class,
                    StreamCodec.ofMember(SaveConfigC2SPayload::encode, SaveConfigC2SPayload::decode),
                    GatewayNetworking::handleSaveConfig)
            .build();
    }

    /**
     * Entries stay until removed here. Otherwise the map keeps one timestamp for every player who
     * ever saved.
     */
    public static void clearRateLimit(UUID playerId) {
        LAST_SAVE.remove(playerId);
    }

    private static void handleOpenConfig(OpenConfigS2CPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            // The work runs on the main thread. The dist check keeps a dedicated server from
            // loading the client class.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Gateway_of_doomClient.openConfigScreen(payload.json());
            }
        });
        context.setPacketHandled(true);
    }

    private static void handleConfigSync(ConfigSyncS2CPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Gateway_of_doomClient.syncConfig(payload.json());
            }
        });
        context.setPacketHandled(true);
    }

    private static void handleOpenWardMap(OpenWardMapS2CPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Gateway_of_doomClient.openWardMap(payload);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handleSaveConfig(SaveConfigC2SPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            var player = context.getSender();
            // Null when the packet did not come from a player.
            if (player == null) return;

            // The permission check comes before the cooldown, so refused players never enter
            // LAST_SAVE.
            if (!Commands.LEVEL_GAMEMASTERS.check(player.permissions())) {
                player.sendSystemMessage(Component.translatable("doom.menu.no_permission").withStyle(ChatFormatting.RED));
                return;
            }
            try {
                long now = System.nanoTime();
                // put records every attempt, including rejected ones. A client retrying more often
                // than every two seconds keeps being refused until it pauses.
                Long last = LAST_SAVE.put(player.getUUID(), now);
                if (last != null && now - last < SAVE_COOLDOWN_NANOS) {
                    throw new IllegalStateException("Config wird zu häufig gespeichert.");
                }

                // Einmal parsen, unabhängig speichern und erst bei Erfolg die Live-Config ersetzen.
                GatewayConfig candidate = GatewayConfig.parse(payload.json());
                // Validation runs on the candidate before anything is written. An exception here
                // leaves both the live config and the file untouched.
                candidate.validateEquipmentEligibility();
                // Must be compared before replaceWith, while the live instance still holds the old
                // values.
                boolean reloadLootTables = GatewayConfig.getInstance().requiresLootTableReload(candidate);
                // Saved to disk before the swap, so a failed write leaves the running config
                // unchanged.
                if (!candidate.save()) {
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
            } catch (Exception e) {
                Gateway_of_doom.LOGGER.error("Menü-Config konnte nicht übernommen werden!", e);
                player.sendSystemMessage(Component.translatable("doom.menu.save_error").withStyle(ChatFormatting.RED));
            }
        });
        context.setPacketHandled(true);
    }
}
