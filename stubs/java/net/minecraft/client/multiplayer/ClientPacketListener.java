// Stand-in for Minecraft's ClientPacketListener: set up by the host with the server's command tree, level keys and a sink running commands as the player.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final CommandDispatcher<?> commands;
    private final Set<ResourceKey<Level>> levels;
    private final Consumer<String> commandSink;

    public ClientPacketListener(CommandDispatcher<?> commands, Set<ResourceKey<Level>> levels, Consumer<String> commandSink) {
        this.commands = commands;
        this.levels = levels;
        this.commandSink = commandSink;
    }

    public CommandDispatcher<?> getCommands() {
        return commands;
    }

    public Set<ResourceKey<Level>> levels() {
        return levels;
    }

    public void sendCommand(String command) {
        commandSink.accept(command);
    }
}
