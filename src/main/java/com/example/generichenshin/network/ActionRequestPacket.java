package com.example.generichenshin.network;

import com.example.generichenshin.blade.BladeTackleService;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.knight.KnightCardSummonService;
import com.example.generichenshin.knight.KnightSkillService;
import com.example.generichenshin.ryuki.RyukiCardSummonService;
import com.example.generichenshin.ryuki.RyukiSkillService;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.ZioTimeStopService;
import com.example.generichenshin.zio.ZioKickController;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: a key action. One of "transform", "save", "kickmode", "punch", "kick",
 * "dragreder_summon", "darkwing_summon"; anything else is ignored.
 */
public record ActionRequestPacket(String action) implements CustomPacketPayload {

    public static final Type<ActionRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "action_request"));

    public static final StreamCodec<ByteBuf, ActionRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ActionRequestPacket::action,
                    ActionRequestPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ActionRequestPacket packet, IPayloadContext context) {
        // A payload that arrived in the client direction is ignored; only the server runs actions.
        if (context.flow() != PacketFlow.SERVERBOUND) return;
        // Moved to the main thread before touching the player. An exception thrown there is logged
        // by logFailure.
        context.enqueueWork(() -> {
            // Work without a ServerPlayer sender does nothing and sends no message.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                Component message = dispatch(serverPlayer, packet.action());
                if (message != null) serverPlayer.sendSystemMessage(message);
            }
        }).exceptionally(NetworkHandler::logFailure);
    }

    /** Runs the action and returns the message to show, or null when there is none. */
    private static Component dispatch(ServerPlayer player, String action) {
        // Strings match exactly, so a different case or spelling falls to default and is ignored.
        switch (action) {
            case "transform":
                return HenshinService.transform(player);
            case "save":
                return HenshinService.saveWeapons(player);
            case "kickmode":
                return KickService.toggleKickMode(player);
            case "punch":
                return punch(player);
            case "kick":
                return kick(player);
            case "dragreder_summon":
                // The summon services message the player themselves.
                RyukiCardSummonService.serverSummon(player);
                return null;
            case "darkwing_summon":
                KnightCardSummonService.serverSummon(player);
                return null;
            default:
                return null;
        }
    }

    /**
     * Each rider skill answers only for its own belt or form and returns true once it has taken
     * the press, so the generic KRC punch runs only when no rider skill took it.
     */
    private static Component punch(ServerPlayer player) {
        // Order matters: the first service that returns true takes the press, and the later ones
        // are not asked.
        if (ZioTimeStopService.triggerTimeStop(player)) return null;
        // With bullet time switched off in settings.json, Kabuto falls back to the generic punch.
        if (HenshinConfig.isKabutoBulletEnabled() && KabutoBulletService.tryBulletTime(player)) return null;
        // Tried only after Kabuto's check has either failed or been switched off.
        if (BladeTackleService.tryTackle(player)) return null;
        if (RyukiSkillService.tryAdvent(player)) return null;
        if (KnightSkillService.tryAdvent(player)) return null;
        return KickService.doPunch(player);
    }

    /**
     * The riders with their own kick come first; DecadeKickController accepts almost any belt
     * (Agito, Blade, Faiz, Kabuto, Amazons, KRC native kicks), so it goes last before the
     * generic KRC kick.
     */
    private static Component kick(ServerPlayer player) {
        // Order matters: the first service that returns true takes the press. Decade sits just
        // before the generic kick because it accepts so many belts.
        if (ZioKickController.tryKick(player)) return null;
        if (RyukiSkillService.tryFinalVent(player)) return null;
        if (KnightSkillService.tryFinalVent(player)) return null;
        if (DecadeKickController.tryKick(player)) return null;
        return KickService.doKick(player);
    }
}
