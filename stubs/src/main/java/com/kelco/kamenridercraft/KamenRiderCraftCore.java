// Stand-in for the rider mod's main class: registers its items, effects, attributes, attachment types, damage type, particle, rider mob and key bindings, and runs its per-tick ability logic.
package com.kelco.kamenridercraft;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.client.KeyBindings;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.entities.MirrorRiderEntity;
import com.kelco.kamenridercraft.item.ModdedItemCore;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;
import com.kelco.kamenridercraft.particle.ModParticles;
import com.kelco.kamenridercraft.world.attribute.Attributes;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The host constructs this before the mod, with the mod event bus. Players get a full ability
 * meter ({@link #PLAYER_METER}); every living entity's ability cooldown counts down by one per
 * tick, its running ability is stepped ({@link AbilityUtil#useAbility}) and checked for hits, and
 * a transformed wearer gets its current form's effects.
 */
@Mod(KamenRiderCraftCore.MOD_ID)
public class KamenRiderCraftCore {
    public static final String MOD_ID = "kamenridercraft";

    /** Ability meter (and its maximum) a player starts with. */
    public static final double PLAYER_METER = 500.0;

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    public static final DeferredHolder<EntityType<?>, EntityType<MirrorRiderEntity>> MIRROR_RIDER =
            ENTITY_TYPES.register("mirror_rider", () -> EntityType.Builder
                    .<MirrorRiderEntity>of(MirrorRiderEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .build("mirror_rider"));

    public KamenRiderCraftCore(IEventBus modEventBus) {
        // Ryuki's register goes first: the Decade cards in ModdedItemCore read its belts.
        RyukiRiderItems.ITEMS.register(modEventBus);
        ModdedItemCore.ITEMS.register(modEventBus);
        EffectCore.MOB_EFFECTS.register(modEventBus);
        Attributes.ATTRIBUTES.register(modEventBus);
        AttachmentTypes.ATTACHMENT_TYPES.register(modEventBus);
        RiderDamageTypes.DAMAGE_TYPES.register(modEventBus);
        ModParticles.PARTICLE_TYPES.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        modEventBus.addListener(EntityAttributeModificationEvent.class, KamenRiderCraftCore::onAttributeModification);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, KamenRiderCraftCore::onEntityTick);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(RegisterKeyMappingsEvent.class, KeyBindings::onRegisterKeyMappings);
        }
    }

    private static void onAttributeModification(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, Attributes.ABILITY_METER, PLAYER_METER);
        event.add(EntityType.PLAYER, Attributes.MAX_ABILITY_METER, PLAYER_METER);
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        int cooldown = living.getData(AttachmentTypes.ABILITY_COOLDOWN);
        if (cooldown > 0) living.setData(AttachmentTypes.ABILITY_COOLDOWN, cooldown - 1);
        AbilityUtil.useAbility(living);
        AbilityHitDetection.detectHit(living);
        RiderDriverItem.tickWearer(living);
    }
}
