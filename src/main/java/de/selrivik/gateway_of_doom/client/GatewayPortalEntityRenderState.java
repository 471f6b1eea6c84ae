/*
 * Carries client-only per-frame values for drawing a portal entity: scale, color, style name,
 * world time and partial tick.
 */
package de.selrivik.gateway_of_doom.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;

@Environment(EnvType.CLIENT)
public class GatewayPortalEntityRenderState extends class_10017 {
    public float scale;
    /**
     * Defaults to white as a 24-bit RGB value with no alpha byte.
     */
    public int color = 0xFFFFFF;
    public String portalStyle = "ritual";
    public long worldTime;
    public float tickDelta;
}
