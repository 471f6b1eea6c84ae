package de.selrivik.gateway_of_doom.client;

import de.selrivik.gateway_of_doom.entity.GatewayScaledEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_310;

/**
 * Applies mob scales sent by the server to the client-side entities through the
 * {@link GatewayScaledEntity} mixin interface. A packet can arrive before the entity
 * is loaded, so unapplied scales wait in a small pending map that's retried each
 * client tick and cleared while no world is loaded.
 */
@Environment(EnvType.CLIENT)
public final class GatewayClientScales {

    /** entity id -> scale, for entities not loaded at the time the packet arrived. */
    private static final Map<Integer, Float> PENDING = new ConcurrentHashMap<>();

    private GatewayClientScales() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no world loaded, pending ids refer to a world that is gone, so they are
            // dropped.
            if (client.field_1687 == null) {
                PENDING.clear();
                return;
            }
            if (PENDING.isEmpty()) return;
            // Entries whose entity is now present are applied and removed. The rest wait for the
            // next tick.
            PENDING.entrySet().removeIf(e -> apply(client, e.getKey(), e.getValue()));
        });
    }

    public static void receive(int entityId, float scale) {
        // Applies immediately if possible. A later scale for the same id replaces the pending one.
        if (!apply(class_310.method_1551(), entityId, scale)) {
            PENDING.put(entityId, scale);
        } else {
            PENDING.remove(entityId);
        }
    }

    /** @return true once the entity was found (pending entry can be dropped). */
    private static boolean apply(class_310 client, int entityId, float s) {
        if (client.field_1687 == null) return false;
        class_1297 e = client.field_1687.method_8469(entityId);
        // The entity is not loaded yet, so returning false keeps it pending.
        if (e == null) return false;
        ((GatewayScaledEntity) e).gateway$setScale(s);
        // recalculate the dimensions so the hitbox follows the new scale
        e.method_18382();
        return true;
    }
}
