// Stand-in for Minecraft's CommandSourceStack: who runs a command; feedback is printed.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record CommandSourceStack(MinecraftServer getServer, ServerLevel getLevel, Vec3 getPosition, Entity getEntity,
                                 PermissionSet permissions, String getTextName) {
    public ServerPlayer getPlayer() {
        return getEntity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (getPlayer() == null) throw new CommandSyntaxException("A player is required to run this command here");
        return getPlayer();
    }

    /**
     * Prints to standard output and ignores broadcast; Minecraft sends the message to the source
     * and, if broadcast, to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        System.out.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println(message.getString());
    }
}
