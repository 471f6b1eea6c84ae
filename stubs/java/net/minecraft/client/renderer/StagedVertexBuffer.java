// Stand-in for Minecraft's StagedVertexBuffer: only its draw description type.
package net.minecraft.client.renderer;

public class StagedVertexBuffer {
    public record ExecuteInfo() {
    }
}
