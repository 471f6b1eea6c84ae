/*
 * Exposes two Fabric events for other code to listen to: one fires when a gateway opens and
 * carries its spawn request, the other carries a gateway together with an Outcome. Each event's
 * invoker calls every registered listener in turn and catches a runtime exception from any one of
 * them. It logs that exception with the gateway's UUID, so the remaining listeners still run.
 */
package de.selrivik.gateway_of_doom.api;

import de.selrivik.gateway_of_doom.Gateway_of_doom;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class GatewayEvents {
    public enum Outcome { COMPLETED, FAILED, CLOSED }

    @FunctionalInterface
    public interface Opened {
        void onGatewayOpened(GatewayPortalEntity gateway, GatewaySpawnRequest request);
    }

    @FunctionalInterface
    public interface Lifecycle {
        void onGatewayLifecycle(GatewayPortalEntity gateway, Outcome outcome);
    }

    /**
     * The array-backed invoker loops over the callbacks that are registered at the time it fires,
     * in registration order.
     */
    public static final Event<Opened> OPENED = EventFactory.createArrayBacked(Opened.class, callbacks -> (gateway, request) -> {
        for (Opened callback : callbacks) {
            try { callback.onGatewayOpened(gateway, request); }
            catch (RuntimeException error) { Gateway_of_doom.LOGGER.error("Gateway OPENED API listener failed for {}.", gateway.getUUID(), error); }
        }
    });

    public static final Event<Lifecycle> LIFECYCLE = EventFactory.createArrayBacked(Lifecycle.class, callbacks -> (gateway, outcome) -> {
        for (Lifecycle callback : callbacks) {
            try { callback.onGatewayLifecycle(gateway, outcome); }
            catch (RuntimeException error) { Gateway_of_doom.LOGGER.error("Gateway LIFECYCLE API listener failed for {} ({}).", gateway.getUUID(), outcome, error); }
        }
    });

    /**
     * A null listener is rejected here with IllegalArgumentException, so it never enters the
     * event's callback array.
     */
    public static void registerOpened(Opened callback) {
        if (callback == null) throw new IllegalArgumentException("callback");
        OPENED.register(callback);
    }

    public static void registerLifecycle(Lifecycle callback) {
        if (callback == null) throw new IllegalArgumentException("callback");
        LIFECYCLE.register(callback);
    }

    private GatewayEvents() {}
}
