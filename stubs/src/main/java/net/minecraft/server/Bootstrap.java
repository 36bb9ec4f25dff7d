// Stand-in for Minecraft's Bootstrap: registers the vanilla content the stand-ins use into BuiltInRegistries (by loading the
// classes that register it) plus the vanilla damage types. Host-facing: call bootStrap() once before anything else.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;

public class Bootstrap {
    private static volatile boolean isBootstrapped;

    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        // Loading each class runs its static registrations.
        touch(Items.AIR);
        touch(MobEffects.DAMAGE_BOOST);
        touch(Attributes.MAX_HEALTH);
        touch(EntityType.PLAYER);
        touch(SoundEvents.GENERIC_EXPLODE);
        touch(ParticleTypes.CLOUD);
        registerDamageType(DamageTypes.GENERIC, "generic");
        registerDamageType(DamageTypes.MAGIC, "magic");
        registerDamageType(DamageTypes.PLAYER_ATTACK, "player");
        registerDamageType(DamageTypes.MOB_ATTACK, "mob");
        registerDamageType(DamageTypes.EXPLOSION, "explosion");
    }

    private static void touch(Object registered) {
        if (registered == null) throw new IllegalStateException("vanilla content missing");
    }

    private static void registerDamageType(ResourceKey<DamageType> key, String msgId) {
        // The game loads damage types per world from data packs; this stub registers them in a
        // built-in registry.
        Registry.register(BuiltInRegistries.DAMAGE_TYPE, key.location(), new DamageType(msgId, 0.1F));
    }
}
