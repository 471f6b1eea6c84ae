// Stand-in for Minecraft's EntityRenderState: what a renderer copies from an entity for one frame.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

public class EntityRenderState {
    public float ageInTicks, shadowRadius;
    public boolean isInvisible;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public final List<Object> shadowPieces = new ArrayList<>();
}
