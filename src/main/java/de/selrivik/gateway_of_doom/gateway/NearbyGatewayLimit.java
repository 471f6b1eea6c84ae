/*
 * Decides whether a gateway spawn is blocked because too many regular gateways already stand
 * nearby. Devil Eye and automatic requests are regular, while command and API requests are event
 * sources. Only regular requests are checked, and only portals whose stored source name is regular
 * are counted. The level check gathers portal entities in a full-height box, keeps those inside a
 * horizontal circle, and passes the count to the numeric check.
 */
package de.selrivik.gateway_of_doom.gateway;

import de.selrivik.gateway_of_doom.api.GatewaySpawnRequest;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Nearby-gateway limit for regular gateway sources. */
public final class NearbyGatewayLimit {
    private NearbyGatewayLimit() {}

    public static boolean isRegularSource(GatewaySpawnRequest.Source source) {
        return source == GatewaySpawnRequest.Source.DEVIL_EYE
            || source == GatewaySpawnRequest.Source.AUTOMATIC;
    }

    public static boolean isEventSource(GatewaySpawnRequest.Source source) {
        return source == GatewaySpawnRequest.Source.COMMAND
            || source == GatewaySpawnRequest.Source.API;
    }

    /** Command and API gateways ignore portal wards. */
    public static boolean bypassesPortalWards(GatewaySpawnRequest.Source source) {
        return isEventSource(source);
    }

    /**
     * Matching ignores case, and a null name returns false because equalsIgnoreCase returns false
     * for null.
     */
    public static boolean isRegularSourceName(String sourceName) {
        return GatewaySpawnRequest.Source.DEVIL_EYE.name().equalsIgnoreCase(sourceName)
            || GatewaySpawnRequest.Source.AUTOMATIC.name().equalsIgnoreCase(sourceName);
    }

    public static boolean isLimitReached(int nearbyRegularGateways, boolean enabled, int maximum) {
        // A maximum below 1 is raised to 1. With maximum 3, two nearby gateways return false and
        // three return true. With maximum 0, one gateway already reaches the limit.
        return enabled && nearbyRegularGateways >= Math.max(1, maximum);
    }

    public static boolean isLimitReached(
        ServerLevel level,
        Vec3 position,
        GatewaySpawnRequest.Source source,
        GatewayConfig config
    ) {
        if (!isRegularSource(source) || !config.isNearbyGatewayLimitEnabled()) {
            return false;
        }

        int radius = config.getNearbyGatewayRadiusBlocks();
        double radiusSquared = (double) radius * radius;
        // The box spans the whole level height, so vertical distance never excludes a portal.
        AABB searchArea = new AABB(
            position.x - radius,
            level.getMinY(),
            position.z - radius,
            position.x + radius,
            level.getMaxY(),
            position.z + radius
        );

        int nearbyRegularGateways = level.getEntitiesOfClass(
            GatewayPortalEntity.class,
            searchArea,
            portal -> {
                if (!isRegularSourceName(portal.getSpawnSource())) {
                    return false;
                }
                double dx = portal.getX() - position.x;
                double dz = portal.getZ() - position.z;
                // The comparison is strict, so a portal exactly radius blocks away is not counted.
                return dx * dx + dz * dz < radiusSquared;
            }
        ).size();
        // The enabled flag is passed as true because the disabled case already returned false
        // above.
        return isLimitReached(
            nearbyRegularGateways,
            true,
            config.getNearbyGatewayLimit()
        );
    }
}
