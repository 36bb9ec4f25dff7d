// Stand-in for Minecraft's CommandSourceStack: who runs a command (here a player) and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Feedback goes to the player as a system message (printed "[chat] text"), or straight to standard output without one.
 * A player's source has permission level 4 (the owner of a single-player world with cheats).
 */
public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
        this.permissionLevel = 4;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public ServerPlayer getPlayer() { return player; }

    public Entity getEntity() { return player; }

    public MinecraftServer getServer() { return player == null ? null : player.server; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[chat] " + message.getString());
    }
}
