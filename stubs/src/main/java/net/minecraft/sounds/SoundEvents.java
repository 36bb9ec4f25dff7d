// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays; class init registers them (Bootstrap touches this class).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * Only these sounds are registered; Minecraft's SoundEvents registers every vanilla sound.
     */
    public static final SoundEvent BREEZE_IDLE_GROUND = register("entity.breeze.idle_ground");
    public static final SoundEvent CONDUIT_ACTIVATE = register("block.conduit.activate");
    public static final SoundEvent DRAGON_FIREBALL_EXPLODE = register("entity.dragon_fireball.explode");
    public static final SoundEvent ENDERMAN_TELEPORT = register("entity.enderman.teleport");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("entity.generic.explode");
    public static final SoundEvent HORSE_JUMP = register("entity.horse.jump");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return registerForHolder(name).value();
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
