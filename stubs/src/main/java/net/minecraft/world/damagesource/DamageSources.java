// Stand-in for Minecraft's DamageSources (per-level factory of common damage sources): only the members the mod and stand-ins call.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike the game, each call here looks its damage type up again and builds a new source, instead
 * of building the common sources once at construction.
 */
public class DamageSources {
    private final RegistryAccess registryAccess;

    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        return registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key);
    }

    public DamageSource generic() { return new DamageSource(type(DamageTypes.GENERIC), null, null); }

    public DamageSource magic() { return new DamageSource(type(DamageTypes.MAGIC), null, null); }

    public DamageSource playerAttack(Player player) { return new DamageSource(type(DamageTypes.PLAYER_ATTACK), player, player); }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(type(DamageTypes.MOB_ATTACK), mob, mob); }

    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource(type(DamageTypes.EXPLOSION), direct, causing); }
}
