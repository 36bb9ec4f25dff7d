/*
 * Mod entry point: it declares deferred registers for one mob effect, six entity types and one
 * item, then in the constructor binds them to the mod event bus. It also subscribes the service
 * and config classes to the game event bus and adds mod-bus listeners for attribute setup and
 * network payloads. Key mappings, renderers, HUD layers and the config screen are wired only when
 * running on the client distribution. Its attribute listener gives each entity type recognised as
 * a rider mob an ability-meter attribute with base value 300.
 */
package com.example.generichenshin;

import com.example.generichenshin.addon.ItemWheelConfig;
import com.example.generichenshin.addon.ItemWheelData;
import com.example.generichenshin.addon.ItemWheelService;
import com.example.generichenshin.addon.OptimizationService;
import com.example.generichenshin.addon.client.ItemWheelClient;
import com.example.generichenshin.addon.client.ItemWheelHud;
import com.example.generichenshin.addon.network.ItemWheelNetwork;
import com.example.generichenshin.blade.BladeHenshinClientSetup;
import com.example.generichenshin.blade.BladeHenshinEffectEntity;
import com.example.generichenshin.blade.BladeTackleService;
import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.client.ClientHudOverlay;
import com.example.generichenshin.client.ClientRegistration;
import com.example.generichenshin.client.GenericHenshinConfigScreen;
import com.example.generichenshin.command.HenshinCommands;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcSounds;
import com.example.generichenshin.compat.MobChampionCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeCardEntity;
import com.example.generichenshin.effect.PenaltyCooldownEffect;
import com.example.generichenshin.faiz.DeepRedDrillClientSetup;
import com.example.generichenshin.faiz.DeepRedDrillEntity;
import com.example.generichenshin.kabuto.KabutoSkillService;
import com.example.generichenshin.kabuto.KabutoTuningConfig;
import com.example.generichenshin.kabuto.KabutoZecterClientSetup;
import com.example.generichenshin.kabuto.KabutoZecterEntity;
import com.example.generichenshin.kabuto.KabutoZecterItem;
import com.example.generichenshin.kabuto.ZecterHenshinService;
import com.example.generichenshin.knight.DarkwingClientSetup;
import com.example.generichenshin.knight.DarkwingEntity;
import com.example.generichenshin.knight.KnightSkillService;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.example.generichenshin.network.NetworkHandler;
import com.example.generichenshin.ryuki.DragrederClientSetup;
import com.example.generichenshin.ryuki.DragrederEntity;
import com.example.generichenshin.ryuki.RyukiSkillService;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KabutoBulletService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.MobSkillService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(GenericHenshinMod.MODID)
public final class GenericHenshinMod {
    /**
     * Namespace for every id registered below and the logger's name; changing it renames all
     * registry entries, so saved data that refers to the old ids no longer matches.
     */
    public static final String MODID = "generic_henshin";
    public static final String COMMAND = "generic_henshin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    // 惩罚冷却状态效果
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, MODID);

    /**
     * The supplier is usable only after MOB_EFFECTS has been bound to the mod bus in the
     * constructor and registration has run; it holds no effect before that.
     */
    public static final Supplier<MobEffect> PENALTY_COOLDOWN =
            MOB_EFFECTS.register("penalty_cooldown", PenaltyCooldownEffect::new);

    // Decade 卡片等实体
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    /**
     * Width 2.5 and height 3.5 blocks set the hitbox; each entity type here uses a tracking range
     * of 64 chunks and an update interval of 1, so clients get position updates every tick.
     */
    public static final Supplier<EntityType<DecadeCardEntity>> DECADE_CARD = ENTITIES.register("decade_card",
            () -> EntityType.Builder.<DecadeCardEntity>of(DecadeCardEntity::new, MobCategory.MISC)
                    .sized(2.5F, 3.5F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("decade_card"));

    public static final Supplier<EntityType<DeepRedDrillEntity>> DEEP_RED_DRILL = ENTITIES.register("deep_red_drill",
            () -> EntityType.Builder.<DeepRedDrillEntity>of(DeepRedDrillEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("deep_red_drill"));

    /**
     * At 4 by 4 blocks this is the largest hitbox among these entity types.
     */
    public static final Supplier<EntityType<DragrederEntity>> DRAGREDER = ENTITIES.register("dragreder",
            () -> EntityType.Builder.<DragrederEntity>of(DragrederEntity::new, MobCategory.MISC)
                    .sized(4.0F, 4.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("dragreder"));

    public static final Supplier<EntityType<DarkwingEntity>> DARKWING = ENTITIES.register("darkwing",
            () -> EntityType.Builder.<DarkwingEntity>of(DarkwingEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("darkwing"));

    public static final Supplier<EntityType<BladeHenshinEffectEntity>> BLADE_HENSHIN_EFFECT = ENTITIES.register("blade_henshin_effect",
            () -> EntityType.Builder.<BladeHenshinEffectEntity>of(BladeHenshinEffectEntity::new, MobCategory.MISC)
                    .sized(1.2F, 2.2F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("blade_henshin_effect"));

    /**
     * The entity and the item both use the path "kabuto_zecter"; they sit in different registries,
     * so the two ids do not clash.
     */
    public static final Supplier<EntityType<KabutoZecterEntity>> KABUTO_ZECTER_ENTITY = ENTITIES.register("kabuto_zecter",
            () -> EntityType.Builder.<KabutoZecterEntity>of(KabutoZecterEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .build("kabuto_zecter"));

    // 假面骑士道具物品
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, MODID);

    /**
     * stacksTo(1) keeps the zecter item unstackable.
     */
    public static final Supplier<Item> KABUTO_ZECTER_ITEM = ITEMS.register("kabuto_zecter",
            () -> new KabutoZecterItem(new Item.Properties().stacksTo(1)));

    public GenericHenshinMod(IEventBus modEventBus) {
        // All three registers must be bound here, during construction, because their registry
        // events fire after mod construction and binding has to happen before those events.
        MOB_EFFECTS.register(modEventBus);
        ENTITIES.register(modEventBus);
        ITEMS.register(modEventBus);

        // Registering a Class subscribes only its static @SubscribeEvent methods; these handlers
        // receive game events such as ticks and commands, not mod lifecycle events.
        NeoForge.EVENT_BUS.register(HenshinCommands.class);
        NeoForge.EVENT_BUS.register(HenshinService.class);
        NeoForge.EVENT_BUS.register(KickService.class);
        NeoForge.EVENT_BUS.register(PenaltyService.class);
        NeoForge.EVENT_BUS.register(HenshinConfig.class);
        NeoForge.EVENT_BUS.register(KabutoSkillService.class);
        NeoForge.EVENT_BUS.register(KabutoTuningConfig.class);
        NeoForge.EVENT_BUS.register(KabutoBulletService.class);
        NeoForge.EVENT_BUS.register(MobChampionCompat.class);
        NeoForge.EVENT_BUS.register(RyukiSkillService.class);
        NeoForge.EVENT_BUS.register(KnightSkillService.class);
        NeoForge.EVENT_BUS.register(ZecterHenshinService.class);
        NeoForge.EVENT_BUS.register(BladeTackleService.class);
        NeoForge.EVENT_BUS.register(WeaponService.class);
        NeoForge.EVENT_BUS.register(ItemWheelService.class);
        NeoForge.EVENT_BUS.register(ItemWheelData.class);
        NeoForge.EVENT_BUS.register(OptimizationService.class);
        NeoForge.EVENT_BUS.register(KrcSounds.class);
        // init adds only the join handler; the drops handler ignores mobs that are no champions.
        NeoForge.EVENT_BUS.addListener(MobChampionsLink::onLivingDrops);
        MobChampionsLink.init(modEventBus);
        // Global (not per-world) file, so it is read once at load, on both distributions.
        ItemWheelConfig.load();
        // Attribute modification and payload registration are mod-bus events, so these listeners
        // go on modEventBus rather than NeoForge.EVENT_BUS.
        modEventBus.addListener(GenericHenshinMod::onEntityAttributeModification);
        modEventBus.addListener(NetworkHandler::registerPayloads);
        modEventBus.addListener(ItemWheelNetwork::registerPayloads);

        // The dist check keeps client-only classes from being loaded on a dedicated server, where
        // their rendering and input types do not exist; this block adds listeners to both buses.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(ClientRegistration::registerKeyMappings);
            modEventBus.addListener(ClientRegistration::onClientSetup);
            modEventBus.addListener(DeepRedDrillClientSetup::registerRenderers);
            modEventBus.addListener(DragrederClientSetup::registerRenderers);
            modEventBus.addListener(DarkwingClientSetup::registerRenderers);
            modEventBus.addListener(BladeHenshinClientSetup::registerRenderers);
            modEventBus.addListener(KabutoZecterClientSetup::registerRenderers);
            modEventBus.addListener(KabutoZecterClientSetup::registerItemExtensions);
            modEventBus.addListener(ClientHudOverlay::onRegisterGuiLayers);
            NeoForge.EVENT_BUS.register(ClientGameEvents.class);
            NeoForge.EVENT_BUS.register(ClientHudOverlay.class);
            modEventBus.addListener(ItemWheelClient::registerKeyMappings);
            modEventBus.addListener(ItemWheelHud::registerGuiLayers);
            NeoForge.EVENT_BUS.register(ItemWheelClient.class);
            // The outer supplier is the extension point; it yields a factory that receives the
            // game instance and the current screen and passes only that parent screen on to
            // GenericHenshinConfigScreen.create.
            ModLoadingContext.get().registerExtensionPoint(IConfigScreenFactory.class,
                    () -> (mc, parent) -> GenericHenshinConfigScreen.create(parent));
        }

        LOGGER.info("Generic Henshin loaded. KRC present: {}", KrcCompat.quickCheck());
        MightyCombatService.init(modEventBus);
    }

    // 为所有 KRC 骑士怪物类型添加 ABILITY_METER 属性。
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void onEntityAttributeModification(EntityAttributeModificationEvent event) {
        // When the holder is null, nothing is added to any type and only a warning is logged, so
        // loading continues without the attribute.
        Holder<Attribute> abilityMeter = KrcCompat.getAbilityMeterAttribute();
        if (abilityMeter == null) {
            LOGGER.warn("Rider mob skill: KRC ABILITY_METER attribute not found, mob skills may not work.");
            return;
        }
        int count = 0;
        // The raw EntityType lets every registered type be passed to event.add, which expects a
        // living-entity type; the suppressed warnings cover this. The loop visits all registered
        // entity types, including those of other mods.
        for (EntityType type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            String cls = type.getBaseClass().getSimpleName();
            // A type matches by its full registry id or by the simple name of its base class, so a
            // type found by either test gets the attribute.
            if (MobChampionsLink.isKrcMobTypeId(id) || MobSkillService.isRiderMobClassName(cls)) {
                // 300.0 becomes the attribute's base value for that type; count only feeds the log
                // line below.
                event.add(type, abilityMeter, 300.0);
                count++;
            }
        }
        LOGGER.info("Rider mob skill: added ABILITY_METER to {} KRC rider mob types.", count);
    }
}
