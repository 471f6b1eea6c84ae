// Stand-in for Minecraft's CommandBuildContext: registries available while building commands.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
