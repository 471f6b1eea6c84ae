// Stand-in for Minecraft's PreparedRenderType: a render type ready to draw; drawing does no GPU work.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.StagedVertexBuffer;

public record PreparedRenderType(RenderPipeline pipeline) {
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info, RenderPass pass) {
    }
}
