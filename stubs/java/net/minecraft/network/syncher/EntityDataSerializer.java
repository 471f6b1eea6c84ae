// Stand-in for Minecraft's EntityDataSerializer: a marker for the value type of a synced entry.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
