// Stand-in for Minecraft's Permission: a permission named by its required level.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
