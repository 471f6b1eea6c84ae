// Stand-in for Minecraft's NarrationElementOutput: the narration sink widgets write to; no narration.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
