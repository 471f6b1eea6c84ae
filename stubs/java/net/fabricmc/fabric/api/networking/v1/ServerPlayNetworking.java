// Stand-in for Fabric API's ServerPlayNetworking: in one process, send hands the payload (through its codec) to the client's receiver; receivers get the joined player's payloads at the start of the next server tick.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Fabric API carries payloads over each player's connection; here nothing crosses a connection,
 * and since receive takes no player, every received payload is handled with a context built from
 * the static server and joined fields.
 */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final Queue<Runnable> RECEIVED = new ArrayDeque<>();
    static ServerPlayer joined;
    static MinecraftServer server;

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (RECEIVERS.isEmpty()) ServerTickEvents.START_SERVER_TICK.register(s -> {
            for (Runnable task; (task = RECEIVED.poll()) != null; ) task.run();
        });
        if (!PayloadTypeRegistry.playC2S().contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for C2S");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ClientPlayNetworking.receive(PayloadTypeRegistry.playS2C().transfer(payload, player.level().registryAccess()));
    }

    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.playC2S().transfer(payload, joined.level().registryAccess());
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(copy.type());
        Context context = new Context(server, joined);
        if (handler != null) RECEIVED.add(() -> handler.receive(copy, context));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
