// Stand-in for NeoForge's PacketDistributor: sends payloads to the server or to players (delivered in-process by NetworkRegistry).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Hands payloads to NetworkRegistry.deliver, so handlers run before the send returns, unlike
 * NeoForge, which writes them to a network connection.
 */
public final class PacketDistributor {
    /** From the client: the sender is the server player behind the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = NetworkRegistry.serverPlayerFor(NetworkRegistry.clientPlayer.get());
        if (sender == null) throw new IllegalStateException("Cannot send a payload to the server: no client is connected");
        NetworkRegistry.deliver(PacketFlow.SERVERBOUND, sender, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(PacketFlow.SERVERBOUND, sender, p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliver(PacketFlow.CLIENTBOUND, player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliver(PacketFlow.CLIENTBOUND, player, p);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : java.util.List.copyOf(level.players())) sendToPlayer(player, payload, payloads);
    }
}
