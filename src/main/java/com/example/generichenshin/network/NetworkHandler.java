package com.example.generichenshin.network;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's payloads on the "generic_henshin" channel. MightyCombatPacket shares the
 * channel but is registered by MightyCombatService, so it is not listed here.
 */
public final class NetworkHandler {
    private NetworkHandler() {}

    /**
     * Every payload the mod sends must be registered here or in MightyCombatService.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Same namespace and version as MightyCombatService; change the version whenever a
        // payload's encoding changes.
        PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");
        // Client-to-server payloads. Their handlers also check the flow themselves.
        registrar.playToServer(ActionRequestPacket.TYPE, ActionRequestPacket.STREAM_CODEC,
                ActionRequestPacket::handle);
        registrar.playToServer(FormSwitchRequestPacket.TYPE, FormSwitchRequestPacket.STREAM_CODEC,
                FormSwitchRequestPacket::handle);
        // Server-to-client payloads. Their handlers also check the dist before touching client
        // classes.
        registrar.playToClient(FormListSyncPacket.TYPE, FormListSyncPacket.STREAM_CODEC,
                FormListSyncPacket::handle);
        registrar.playToClient(FormSwitchResultPacket.TYPE, FormSwitchResultPacket.STREAM_CODEC,
                FormSwitchResultPacket::handle);
        registrar.playToClient(KickModeSyncPacket.TYPE, KickModeSyncPacket.STREAM_CODEC,
                KickModeSyncPacket::handle);
        registrar.playToClient(MobSkillAnimationPacket.TYPE, MobSkillAnimationPacket.STREAM_CODEC,
                MobSkillAnimationPacket::handle);
        registrar.playToClient(PlayerAnimationPacket.TYPE, PlayerAnimationPacket.STREAM_CODEC,
                PlayerAnimationPacket::handle);
        registrar.playToClient(StopPlayerAnimationPacket.TYPE, StopPlayerAnimationPacket.STREAM_CODEC,
                StopPlayerAnimationPacket::handle);
    }

    /**
     * Logs a failure of queued payload work instead of letting it vanish; used with
     * CompletableFuture.exceptionally.
     */
    static Void logFailure(Throwable throwable) {
        // Only toString is logged, so the stack trace is not printed.
        GenericHenshinMod.LOGGER.warn("generic_henshin payload handling failed: {}", throwable.toString());
        // Returning null completes the future normally. The Void result is never read.
        return null;
    }
}
