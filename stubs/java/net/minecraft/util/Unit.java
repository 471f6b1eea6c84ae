// Stand-in for Minecraft's Unit: a value-less marker.
package net.minecraft.util;

public enum Unit { INSTANCE }
