// Stand-in for Minecraft's ServerPlayer: the server's player (no network connection); prints the messages sent to it.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    /** Host-facing constructor (the game's takes a GameProfile and client information). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    /** Prints {@code [chat] <text>}. */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    /** Prints {@code [actionbar] <text>} for an overlay message, else {@code [chat] <text>}. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
