// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and their in-process delivery between the one server and the one client.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in only (the game sends payloads over a connection): {@link #deliver} checks that the payload is
 * registered for that direction (else UnsupportedOperationException, as in the game), encodes it with its
 * STREAM_CODEC into a fresh RegistryFriendlyByteBuf, decodes it again (all bytes must be read) and calls the
 * handler with an {@link IPayloadContext} whose player is the receiving side's player. A failure on the receiving
 * side (codec or handler) is printed to System.err and does not reach the sender, as over a real connection.
 * <p>
 * Two hooks connect the sides:
 * <ul>
 * <li>{@link #clientPlayer}: the client's own player (the LocalPlayer), null while no client runs; set by the
 * client stand-in. A client-bound payload reaches the client only when the target server player has that
 * player's UUID, and never on a dedicated server ({@code FMLEnvironment.dist != CLIENT}).</li>
 * <li>{@link #serverPlayerLookup}: the server player a client player is the view of (the sender of a
 * server-bound payload); set by the host. {@link #serverPlayerFor} applies it.</li>
 * </ul>
 */
public final class NetworkRegistry {
    /** Client hook: the client's own player, or null when there is no client. */
    public static volatile Supplier<Player> clientPlayer = () -> null;

    /** Host hook: the server player behind a client player (null if none). */
    public static volatile Function<Player, ServerPlayer> serverPlayerLookup = player -> null;

    private record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer) {
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, handler, toClient, toServer)) != null) {
            throw new IllegalStateException("Duplicate registration for payload type " + type.id());
        }
    }

    public static ServerPlayer serverPlayerFor(Player client) {
        return client == null ? null : serverPlayerLookup.apply(client);
    }

    /**
     * Sends a payload to the client of {@code serverPlayer} (CLIENTBOUND) or from it to the server (SERVERBOUND,
     * {@code serverPlayer} is the sender).
     */
    public static void deliver(PacketFlow flow, ServerPlayer serverPlayer, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        Registration<?> registration = PAYLOADS.get(id);
        boolean allowed = registration != null
                && (flow == PacketFlow.CLIENTBOUND ? registration.toClient() : registration.toServer());
        if (!allowed) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent "
                    + (flow == PacketFlow.CLIENTBOUND ? "to the client" : "to the server") + "!");
        }
        Player receiver;
        if (flow == PacketFlow.CLIENTBOUND) {
            Player client = FMLEnvironment.dist == Dist.CLIENT ? clientPlayer.get() : null;
            if (client == null || !client.getUUID().equals(serverPlayer.getUUID())) return;
            receiver = client;
        } else {
            receiver = serverPlayer;
        }
        try {
            receive(registration, flow, serverPlayer, receiver, payload);
        } catch (Throwable t) {
            System.err.println("[network] receiving payload " + id + " (" + flow + ") failed: " + t);
            t.printStackTrace();
        }
    }

    private static <T extends CustomPacketPayload> void receive(Registration<T> registration, PacketFlow flow,
            ServerPlayer serverPlayer, Player receiver, CustomPacketPayload payload) {
        // Both directions use the server's registry access; in the game the client decodes with
        // its own.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), serverPlayer.server.registryAccess());
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        registration.codec().encode(buf, typed);
        T decoded = registration.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than its codec read: "
                    + buf.readableBytes() + " bytes extra");
        }
        registration.handler().handle(decoded, new Context(receiver, flow, payload.type().id()));
    }

    private record Context(Player player, PacketFlow flow, ResourceLocation id)
            implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                // Runs on the calling thread before returning, unlike NeoForge, which queues the
                // work for the main thread.
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                System.err.println("[network] work queued by payload " + id + " failed: " + t);
                return CompletableFuture.failedFuture(t);
            }
        }
    }
}
