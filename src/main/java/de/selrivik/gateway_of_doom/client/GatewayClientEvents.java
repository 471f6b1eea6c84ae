/*
 * Keeps a static map from entity id to render scale that every handler here shares. setScale fills
 * the map. Before each living entity renders, the stored factor is applied to its pose stack
 * equally on all three axes. The whole map is cleared on a level unload that passes the m_5776_
 * check.
 */
package de.selrivik.gateway_of_doom.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "gateway_of_doom", value = Dist.CLIENT)
public class GatewayClientEvents {
    /** Entity id -> display scale applied during render. */
    private static final Map<Integer, Float> SCALES = new HashMap<>();

    private GatewayClientEvents() {}

    public static void setScale(int entityId, float scale) {
        // A zero or negative scale, or exactly 1, removes the entry rather than storing it:
        // setScale(5, 1F) drops id 5, while setScale(5, 2F) stores 2.
        if (scale <= 0F || scale == 1F) {
            SCALES.remove(entityId);
        } else {
            SCALES.put(entityId, scale);
        }
    }

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        Float s = SCALES.get(event.getEntity().m_19879_());
        if (s != null) {
            event.getPoseStack().m_85841_(s, s, s);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            SCALES.clear();
        }
    }
}
