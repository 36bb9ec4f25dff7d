// Stand-in for NeoForge's IPayloadContext: where a received payload came from, and the receiving side's work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player that sent it (SERVERBOUND), or the client's own player (CLIENTBOUND). */
    Player player();

    PacketFlow flow();

    /** Runs the work on the receiving side's main thread (here: at once); a failure completes the future exceptionally. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
