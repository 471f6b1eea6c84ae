// Stand-in for Minecraft's PlayerList: the joined players (placed at the spawn); saves each to the world's playerdata folder.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueOutput;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ServerGamePacketListenerImpl> connections = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player);
        players.add(player);
        connections.add(connection);
        // Players always join on the surface at x 0, z 0, not at the world spawn, and saved player
        // data is not read back.
        player.setPos(0, player.level().getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0);
        player.level().addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {}, server);
    }

    public void remove(ServerPlayer player) {
        int i = players.indexOf(player);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connections.get(i), server);
        save(player);
        players.remove(i);
        connections.remove(i);
        player.discard();
    }

    public ServerGamePacketListenerImpl getConnection(ServerPlayer player) {
        return connections.get(players.indexOf(player));
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    protected void save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        player.saveWithoutId(new ValueOutput(tag));
        try {
            // Player data is written as SNBT text, where Minecraft writes compressed NBT .dat
            // files.
            Path file = server.getWorldPath(LevelResource.ROOT).resolve("playerdata/" + player.getUUID() + ".snbt");
            Files.createDirectories(file.getParent());
            Files.writeString(file, tag.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }
}
