// Stand-in for Minecraft's DataFixTypes: the kind of saved file (no data fixing).
package net.minecraft.util.datafix;

public enum DataFixTypes { SAVED_DATA_COMMAND_STORAGE }
