// Stand-in for Minecraft's ServerPlayer: a named player of a server (offline UUID from the name) with permission level and game mode; messages print; teleport between levels.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        setUUID(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    public MinecraftServer getServer() { return server; }
    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public PermissionSet permissions() { return new PermissionSet(permissionLevel); }
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(server, level(), position(), this, permissions(), getName().getString());
    }

    public void setGameMode(GameType mode) {
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
    }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override public void sendOverlayMessage(Component message) { sendSystemMessage(message); }
    /**
     * Prints to standard output instead of sending a packet to the client.
     */
    @Override public void sendSystemMessage(Component message) { System.out.println(message.getString()); }
    @Override
    protected void tickDeath() {
        // After 20 ticks the player revives in place at full health; Minecraft waits for the
        // client to ask for a respawn.
        if (++deathTime < 20) return;
        deathTime = 0;
        dead = false;
        setHealth(getMaxHealth());
    }

    public void sendSystemMessage(Component message, boolean overlay) { sendSystemMessage(message); }

    public void teleportTo(ServerLevel target, double x, double y, double z) {
        ServerLevel origin = level();
        teleportTo(x, y, z);
        if (target == origin) return;
        origin.removePlayer(this);
        target.addFreshEntity(this);
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, target);
    }
}
