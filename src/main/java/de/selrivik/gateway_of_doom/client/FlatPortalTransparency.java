/*
 * Queues draws whose pipeline is a fringe pipeline during a world frame so they can be replayed
 * later into a given render pass. beginFrame enables queuing, and finishClassic replays and clears
 * the queue. endFrame clears it and stops further queuing until the next beginFrame.
 */
package de.selrivik.gateway_of_doom.client;

import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

public final class FlatPortalTransparency {
    private record Draw(PreparedRenderType type, StagedVertexBuffer.ExecuteInfo info) {}

    private static final List<Draw> pending = new ArrayList<>();
    private static boolean inWorld;
    private static boolean draining;

    private FlatPortalTransparency() {}

    public static void beginFrame() {
        pending.clear();
        inWorld = true;
        draining = false;
    }

    public static boolean defer(PreparedRenderType type, StagedVertexBuffer.ExecuteInfo info) {
        if (!inWorld || draining || !FlatPortalRenderTypes.isFringe(type.pipeline())) {
            return false;
        }
        pending.add(new Draw(type, info));
        return true;
    }

    public static void finishClassic(RenderPass pass) {
        if (pending.isEmpty()) return;
        // Set while replaying so these draws go straight through instead of being queued again.
        draining = true;
        try {
            for (Draw draw : pending) {
                draw.type.drawFromBuffer(draw.info, pass);
            }
        } finally {
            pending.clear();
            draining = false;
        }
    }

    public static void endFrame() {
        pending.clear();
        inWorld = false;
        draining = false;
    }
}
