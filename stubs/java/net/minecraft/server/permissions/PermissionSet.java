// Stand-in for Minecraft's PermissionSet: the permissions of a player or command source (a level).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
