/*
 * Plays attack animations and hit effects when certain mobs deal direct melee damage on the
 * server. onLivingDamage filters the attacker and lets each mob play at most one animation per 12
 * of its ticks. It takes the next name from a rotation shared by all mobs, broadcasts it, and
 * shows an explosion particle and sound at the target. A mob qualifies by its class name, by
 * wearing four armour pieces from one item namespace, or by having an owner in its save data.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.network.MobSkillAnimationPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "generic_henshin")
public final class MobCombatAnimationService {
    private MobCombatAnimationService() {
    }

    /**
     * Minimum gap in the attacker's own ticks: after an animation at tick 100, the next can play
     * at tick 112.
     */
    private static final int ANIM_COOLDOWN_TICKS = 12;
    private static final Map<UUID, Long> LAST_ANIM_TIME = new ConcurrentHashMap<>();

    private static final String[] COMBAT_ANIMS = new String[] {
            "kuuga_attack1",
            "kuuga_attack2",
            "kuuga_attack3",
            "kuuga_attack7",
    };

    /**
     * Shared by all mobs, so animations from different mobs advance the same rotation.
     */
    private static int animIndex = 0;

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        try {
            LivingEntity attacker = null;
            // Only damage caused by a living entity counts; damage with no causing entity ends
            // here.
            if (event.getSource() != null && event.getSource().getEntity() instanceof LivingEntity source) {
                attacker = source;
            }
            if (attacker == null) {
                return;
            }

            // Projectile hits are skipped even when a living shooter caused them, so only direct
            // blows animate.
            if (event.getSource().getDirectEntity() instanceof Projectile) {
                return;
            }

            if (attacker.level().isClientSide) {
                return;
            }

            if (!(attacker instanceof Mob)) {
                return;
            }

            // All three tests run every time, and any one of them qualifies the attacker.
            boolean isRiderMob = MobSkillService.isRiderMobClassName(attacker.getClass().getSimpleName());
            boolean hasFullArmor = isWearingFullKrcArmor(attacker);
            boolean isSummoned = isPlayerSummoned(attacker);

            if (!isRiderMob && !hasFullArmor && !isSummoned) {
                return;
            }

            long tick = attacker.tickCount;
            UUID uuid = attacker.getUUID();
            Long last = LAST_ANIM_TIME.get(uuid);
            // Example: last at 100 and tick 111 gives 111 < 112, so no animation plays.
            if (last != null && tick < last + ANIM_COOLDOWN_TICKS) {
                return;
            }
            // The time is stored before the level check and the send, so the cooldown starts even
            // if nothing is sent.
            LAST_ANIM_TIME.put(uuid, tick);

            // Cycles through the four names; index 5 gives 5 % 4 = 1, the second name.
            String animName = COMBAT_ANIMS[animIndex % COMBAT_ANIMS.length];
            animIndex++;

            if (!(attacker.level() instanceof ServerLevel serverLevel)) {
                return;
            }
            PacketDistributor.sendToPlayersInDimension(
                    serverLevel,
                    new MobSkillAnimationPacket(attacker.getId(), animName)
            );

            LivingEntity target = event.getEntity();
            if (target != null) {
                // Effects appear one block above the target's feet.
                Vec3 loc = target.position().add(0, 1, 0);
                serverLevel.sendParticles(
                        ParticleTypes.EXPLOSION,
                        loc.x, loc.y, loc.z,
                        1, 0.0, 0.0, 0.0, 0.0
                );
                serverLevel.playSound(
                        null,
                        loc.x, loc.y, loc.z,
                        SoundEvents.GENERIC_EXPLODE,
                        SoundSource.HOSTILE,
                        0.3F, 1.1F
                );
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only if all four armour slots hold an item whose registry key has the fixed namespace.
     * An empty slot, another namespace or an exception gives false.
     */
    private static boolean isWearingFullKrcArmor(LivingEntity entity) {
        try {
            EquipmentSlot[] slots = new EquipmentSlot[] {
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET
            };
            for (EquipmentSlot slot : slots) {
                ItemStack stack = entity.getItemBySlot(slot);
                if (stack.isEmpty()) {
                    return false;
                }
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (id == null || !"kamenridercraft".equals(id.getNamespace())) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes the entity's full save data into a new tag on every call and returns true if it has
     * an OwnerUUID or Owner key. An exception counts as having no owner.
     */
    private static boolean isPlayerSummoned(LivingEntity entity) {
        try {
            CompoundTag tag = new CompoundTag();
            entity.saveWithoutId(tag);
            return tag.contains("OwnerUUID") || tag.contains("Owner");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Forgets the mob's last animation time, so its next qualifying hit animates at once.
     */
    public static void clear(UUID mobUuid) {
        try {
            LAST_ANIM_TIME.remove(mobUuid);
        } catch (Throwable ignored) {
        }
    }
}
