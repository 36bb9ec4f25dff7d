// Stand-in for Minecraft's ClientPacketListener: the client's connection; a chat command runs on the server as the player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    /** Stand-in constructor: the connection of the given server player's client. */
    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** Runs {@code command} (without the leading slash) as the player, as if typed in chat. */
    public void sendCommand(String command) {
        // Runs at once; the game sends a packet.
        serverPlayer.server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command);
    }
}
