package de.selrivik.gateway_of_doom.gateway;

import de.selrivik.gateway_of_doom.config.MobHighlightSettings;
import de.selrivik.gateway_of_doom.entity.GatewayPortalEntity;

import net.minecraft.world.entity.Mob;

/** Toggles a mob's outline from the remaining time and its distance to the portal. */
public final class GatewayMobHighlight {
    private GatewayMobHighlight() {
    }

    /**
     * The flag is written on every call, so the outline also clears again. The distance passed on
     * is squared.
     */
    public static void apply(Mob mob, MobHighlightSettings settings, int remainingTicks, GatewayPortalEntity portal) {
        mob.setGlowingTag(settings.isVisible(remainingTicks, mob.distanceToSqr(portal)));
    }
}
