// Stand-in for Minecraft's NarratableEntry: marks what the narrator could read; no narration.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
