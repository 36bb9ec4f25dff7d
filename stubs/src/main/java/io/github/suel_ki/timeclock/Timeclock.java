// Stand-in for the time mod's main class: registers its two client-bound payloads and counts its time abilities down every server tick.
package io.github.suel_ki.timeclock;

import io.github.suel_ki.timeclock.core.data.TimeData;
import io.github.suel_ki.timeclock.core.networking.payloads.ShaderSetupS2CPayload;
import io.github.suel_ki.timeclock.core.networking.payloads.SoundManagerS2CPayload;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The host constructs this with the mod event bus. On the client the payloads set
 * {@link #clientShader} (the post shader shown, null for none) and {@link #clientTimeSounds}.
 */
@Mod(Timeclock.MOD_ID)
public class Timeclock {
    public static final String MOD_ID = "timeclock";

    public static volatile String clientShader;
    public static volatile boolean clientTimeSounds;

    public Timeclock(IEventBus modEventBus) {
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, Timeclock::registerPayloads);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> TimeData.tickAll());
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(MOD_ID).versioned("1");
        registrar.playToClient(ShaderSetupS2CPayload.ID, ShaderSetupS2CPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> clientShader = payload.shader()));
        // Turning the time sounds off also ends the shader: the time effect is over.
        registrar.playToClient(SoundManagerS2CPayload.ID, SoundManagerS2CPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    clientTimeSounds = payload.play();
                    if (!payload.play()) clientShader = null;
                }));
    }
}
