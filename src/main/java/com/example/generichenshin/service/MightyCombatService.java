/*
 * Turns empty-handed attacks by a player with all four armour slots filled into a timed chain of
 * melee strikes on the server. Both a normal attack on an entity (cancelled and replaced) and a
 * request packet from the client lead to doCombo. doCombo picks the next move from the player's
 * ComboState, sets the cooldown, broadcasts the animation and queues a delayed area hit. Queued
 * hits wait in PENDING_HITS until onServerTick reaches their tick and runs them. init must run on
 * the mod bus first, or none of the handlers or the payload are registered.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.ClientMightyCombat;
import com.example.generichenshin.client.PlayerAnimationClient;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.MightyCombatPacket;
import com.example.generichenshin.network.PlayerAnimationPacket;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MightyCombatService {
    private MightyCombatService() {
    }

    /**
     * Clock for combo timing: the player's own tick counter, so cooldown and timeout always
     * compare ticks of the same player rather than server ticks.
     */
    private static long now(ServerPlayer player) {
        return player.tickCount;
    }

    /**
     * Returns a uniform float from min up to max, swapping the bounds if they are given in
     * reverse, so randRange(3, 1) draws between 1 and 3. Equal bounds return that value.
     */
    private static float randRange(double min, double max) {
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }
        return (float) (min + RANDOM.nextDouble() * (max - min));
    }

    // ==================== Constants ====================
    private static final float DAMAGE_MULTIPLIER = 1.00f;
    private static final Random RANDOM = new Random();
    /**
     * Half-size of the hit box: inflating a single point by 1.75 gives a 3.5-block cube centred on
     * the strike point.
     */
    private static final double HIT_RANGE = 1.75D;
    /**
     * Distance the strike point is moved forward along the horizontal part of the look direction.
     */
    private static final double HIT_FORWARD = 0.5D;
    /**
     * A gap of more than 60 player ticks between actions restarts the combo at its first stage.
     */
    private static final long COMBO_TIMEOUT_TICKS = 60L;
    /**
     * Cooldowns are in player ticks and are added to the action time in doCombo.
     */
    private static final int PUNCH_COOLDOWN = 8;
    private static final int HEAVY_COOLDOWN = 15;
    /**
     * Shorter cooldown used by heavy stages 1 to 3, so follow-up heavy blows come faster than the
     * opening one.
     */
    private static final int HEAVY_COOLDOWN_CHAIN = 8;
    private static final int JUMP_COOLDOWN = 7;

    // ==================== State ====================
    private static final Map<UUID, ComboState> COMBOS = new ConcurrentHashMap<>();
    /**
     * Hits waiting for their server tick. The server's own queue would run a TickTask as soon as it
     * has time, so onServerTick runs each one once its tick is reached.
     */
    private static final Queue<TickTask> PENDING_HITS = new ConcurrentLinkedQueue<>();
    /**
     * Stops init from registering the listeners and the payload handler twice if it is called
     * again.
     */
    private static boolean initialized = false;
    /**
     * Lets canCombat log the config flag on its first call only.
     */
    private static volatile boolean debugLogged = false;

    // ==================== Initialization ====================
    public static void init(IEventBus modEventBus) {
        if (!initialized) {
            initialized = true;
            NeoForge.EVENT_BUS.register(MightyCombatService.class);
            modEventBus.addListener(MightyCombatService::registerPayloads);
            ZioTimeStopService.registerCooldownEffect(modEventBus);
            // Client handler classes are registered only on the client distribution, so a
            // dedicated server does not reference them here.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                NeoForge.EVENT_BUS.register(ClientMightyCombat.class);
                NeoForge.EVENT_BUS.register(PlayerAnimationClient.class);
                GenericHenshinMod.LOGGER.info("MightyCombat: client handlers registered");
            }
            GenericHenshinMod.LOGGER.info(
                    "MightyCombat: empty-hand combo system loaded (full armor + empty hand)");
        }
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Payloads go under the mod's namespace with version "1", which both sides register with
        // the same string.
        PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");
        // Only the client-to-server direction is registered, with handleRequest handling each
        // combo request.
        registrar.playToServer(
                MightyCombatPacket.TYPE,
                MightyCombatPacket.STREAM_CODEC,
                MightyCombatService::handleRequest
        );
        GenericHenshinMod.LOGGER.info("MightyCombat: payload registered");
    }

    // ==================== Event Handler ====================
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Only server players that pass canCombat have their normal attack cancelled and replaced
        // by light action 0; every other attack goes ahead unchanged.
        if (event.getEntity() instanceof ServerPlayer player && canCombat(player)) {
            event.setCanceled(true);
            doCombo(player, 0);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Due time is measured in server ticks, the same clock scheduleHit uses to stamp each
        // task.
        int now = event.getServer().getTickCount();
        for (TickTask hit : PENDING_HITS) {
            // remove returns true for only one caller, so each due task runs once even if the
            // queue is walked twice. Tasks not yet due stay for a later tick.
            if (hit.getTick() <= now && PENDING_HITS.remove(hit)) hit.run();
        }
    }

    // ==================== Packet Handler ====================
    private static void handleRequest(MightyCombatPacket packet, IPayloadContext context) {
        // Payload handlers may run off the main server thread, so enqueueWork moves the combo onto
        // it before the player and world are touched.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                doCombo(serverPlayer, packet.action());
            }
        });
    }

    // ==================== Combat Logic ====================
    private static boolean canCombat(Player player) {
        boolean mightyCombatEnabled = HenshinConfig.isMightyCombatEnabled();
        if (!debugLogged) {
            debugLogged = true;
            GenericHenshinMod.LOGGER.info("MightyCombat: canCombat check, mightyCombatEnabled={}", mightyCombatEnabled);
        }
        // Needs the config switch, any item in each of the four armour slots and an empty main
        // hand. The offhand is not checked.
        return mightyCombatEnabled
                && !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                && player.getMainHandItem().isEmpty();
    }

    // action 0 is the light combo (or air attack), any other value the heavy combo
    private static void doCombo(ServerPlayer player, int action) {
        // Checked again because packet requests arrive here without passing onAttackEntity.
        if (!canCombat(player)) {
            return;
        }

        long now = now(player);

        // With the default attack damage of 1.0, a random base damage from the config is used instead
        float attackDamage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // An attribute more than 0.0001 away from 1.0 is used as it is, so 7.0 gives 7.0 damage.
        // An attribute of exactly 1.0 draws from the configured base range instead.
        float damage = Math.abs(attackDamage - 1.00f) > 0.0001f
                ? attackDamage
                : randRange(
                        HenshinConfig.getMightyCombatBaseDamageMin(),
                        HenshinConfig.getMightyCombatBaseDamageMax()
                );

        // One state per player UUID, created on the first action and kept until clear removes it.
        ComboState state = COMBOS.computeIfAbsent(player.getUUID(), k -> new ComboState());

        // Example: last action at tick 100 and now at tick 161 gives 61 > 60, so the chain starts
        // again at stage 0.
        if ((now - state.lastAction) > COMBO_TIMEOUT_TICKS) {
            state.stage = 0;
        }

        // A request inside the cooldown is dropped with no animation and no hit. The initial
        // Long.MIN_VALUE lets the first action through.
        if (now < state.cooldownUntil) {
            return;
        }

        // Airborne means off the ground and not in water. Only the light action checks it.
        boolean isAir = !player.onGround() && !player.isInWater();

        String animName;
        float actionDamage;
        int cooldown;
        int hitDelay;
        boolean actionKnockback = false;

        // The light chain is three plain punches followed by a finisher with the heavy multiplier
        // and knockback, then back to stage 0. In the air, an air strike is played instead and the
        // stage resets.
        if (action == 0) {
            if (isAir) {
                animName = "kuuga_attack5";
                actionDamage = damage * randRange(
                        HenshinConfig.getMightyCombatAirMultMin(),
                        HenshinConfig.getMightyCombatAirMultMax()
                );
                cooldown = JUMP_COOLDOWN;
                hitDelay = 3;
                actionKnockback = true;
                state.stage = 0;
            } else {
                // The light and heavy chains share one stage, so switching actions continues from
                // the same place. For example, two light punches (stage 2) followed by a heavy
                // request plays the third heavy move.
                switch (state.stage) {
                    case 0 -> {
                        animName = "kuuga_attack1";
                        actionDamage = damage;
                        cooldown = PUNCH_COOLDOWN;
                        hitDelay = 3;
                        state.stage = 1;
                    }
                    case 1 -> {
                        animName = "kuuga_attack2";
                        actionDamage = damage;
                        cooldown = PUNCH_COOLDOWN;
                        hitDelay = 3;
                        state.stage = 2;
                    }
                    case 2 -> {
                        animName = "kuuga_attack3";
                        actionDamage = damage;
                        cooldown = PUNCH_COOLDOWN;
                        hitDelay = 3;
                        state.stage = 3;
                    }
                    case 3 -> {
                        animName = "kuuga_attack7";
                        actionDamage = damage * randRange(
                                HenshinConfig.getMightyCombatHeavyMultMin(),
                                HenshinConfig.getMightyCombatHeavyMultMax()
                        );
                        cooldown = PUNCH_COOLDOWN;
                        hitDelay = 3;
                        actionKnockback = true;
                        state.stage = 0;
                    }
                    // Reached only if stage were outside 0 to 3, and it behaves like stage 0.
                    default -> {
                        animName = "kuuga_attack1";
                        actionDamage = damage;
                        cooldown = PUNCH_COOLDOWN;
                        hitDelay = 3;
                        state.stage = 1;
                    }
                }
            }
        } else {
            // The heavy chain opens with the long cooldown, then three chained blows use the
            // shorter one. Stages 1 and 3 apply the heavy multiplier and stage 2 knocks back.
            // Every heavy move slows the player at amplifier 2 for 15 ticks with no effect
            // particles.
            switch (state.stage) {
                case 0 -> {
                    animName = "kuuga_attack4";
                    actionDamage = damage;
                    cooldown = HEAVY_COOLDOWN;
                    hitDelay = 5;
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, HEAVY_COOLDOWN, 2, true, false));
                    state.stage = 1;
                }
                case 1 -> {
                    animName = "kuuga_attack8";
                    actionDamage = damage * randRange(
                            HenshinConfig.getMightyCombatHeavyMultMin(),
                            HenshinConfig.getMightyCombatHeavyMultMax()
                    );
                    cooldown = HEAVY_COOLDOWN_CHAIN;
                    hitDelay = 5;
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, HEAVY_COOLDOWN, 2, true, false));
                    state.stage = 2;
                }
                case 2 -> {
                    animName = "kuuga_attack6";
                    actionDamage = damage;
                    cooldown = HEAVY_COOLDOWN_CHAIN;
                    hitDelay = 5;
                    actionKnockback = true;
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, HEAVY_COOLDOWN, 2, true, false));
                    state.stage = 3;
                }
                case 3 -> {
                    animName = "kuuga_attack9";
                    actionDamage = damage * randRange(
                            HenshinConfig.getMightyCombatHeavyMultMin(),
                            HenshinConfig.getMightyCombatHeavyMultMax()
                    );
                    cooldown = HEAVY_COOLDOWN_CHAIN;
                    hitDelay = 5;
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, HEAVY_COOLDOWN, 2, true, false));
                    state.stage = 0;
                }
                default -> {
                    animName = "kuuga_attack4";
                    actionDamage = damage;
                    cooldown = HEAVY_COOLDOWN;
                    hitDelay = 5;
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, HEAVY_COOLDOWN, 2, true, false));
                    state.stage = 1;
                }
            }
        }

        // Both stamps use the player clock; a punch at tick 200 blocks further requests until tick
        // 208.
        state.lastAction = now;
        state.cooldownUntil = now + cooldown;

        // The animation goes out now and the damage lands hitDelay ticks later, so the swing shows
        // before the hit.
        sendAnimation(player, animName);

        scheduleHit(player, hitDelay, actionDamage, actionKnockback);
    }

    /**
     * Damage, knockback and the player reference are fixed now, but position, look direction and
     * nearby entities are read only when the task runs.
     */
    private static void scheduleHit(ServerPlayer player, int delayTicks, float damage, boolean hasKnockback) {
        MinecraftServer server = player.server;
        // The task is keyed to the future server tick, so onServerTick runs it once that tick is
        // reached.
        PENDING_HITS.add(new TickTask(
                server.getTickCount() + delayTicks,
                () -> {
                    // A player who has left or died before the hit tick deals no hit.
                    if (player.isRemoved() || !player.isAlive()) return;

                    ServerLevel level = player.serverLevel();
                    // The strike point is at the player's feet, moved 0.5 blocks forward in the
                    // horizontal look direction. Looking straight up or down barely moves it.
                    Vec3 loc = player.position()
                            .add(player.getLookAngle().x * HIT_FORWARD, 0.0D, player.getLookAngle().z * HIT_FORWARD);

                    // Every entity in the box is hit except the attacker, its vehicle, dropped
                    // items, thrown experience bottles and dead entities. Entity types other than
                    // mobs can be hit too.
                    List<Entity> targets = level.getEntitiesOfClass(
                            Entity.class,
                            new AABB(loc, loc).inflate(HIT_RANGE),
                            entity -> entity != player &&
                                    entity != player.getVehicle() &&
                                    !(entity instanceof ItemEntity) &&
                                    !(entity instanceof ThrownExperienceBottle) &&
                                    entity.isAlive()
                    );

                    for (Entity target : targets) {
                        // Each target takes the same damage, counted as a player attack by this
                        // player.
                        target.hurt(player.damageSources().playerAttack(player), damage * DAMAGE_MULTIPLIER);
                        if (hasKnockback) {
                            // Knockback pushes along the full look vector, vertical part included,
                            // scaled by 1.5.
                            target.push(player.getLookAngle().scale(1.5D));
                        }
                    }

                    // Sound and one explosion particle play only when something was hit, one block
                    // above the strike point.
                    if (!targets.isEmpty()) {
                        level.playSound(
                                null,
                                loc.x,
                                loc.y + 1.0D,
                                loc.z,
                                SoundEvents.GENERIC_EXPLODE,
                                SoundSource.PLAYERS,
                                0.3F,
                                1.1F
                        );
                        level.sendParticles(
                                ParticleTypes.EXPLOSION,
                                loc.x,
                                loc.y + 1.0D,
                                loc.z,
                                1, 0.0, 0.0, 0.0, 0.0
                        );
                    }
                }
        ));
    }

    private static void sendAnimation(ServerPlayer player, String animName) {
        // Without a server level there are no recipients, so nothing is sent.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Every player in the attacker's dimension, the attacker included, receives the entity id
        // and the animation name.
        PacketDistributor.sendToPlayersInDimension(
                serverLevel, new PlayerAnimationPacket(player.getId(), animName),
                new CustomPacketPayload[0]
        );
    }

    /**
     * Drops the player's stage and cooldown so the next action starts fresh. Hits already queued
     * still run.
     */
    public static void clear(UUID playerUuid) {
        COMBOS.remove(playerUuid);
    }

    // ==================== Inner Class ====================
    private static final class ComboState {
        /**
         * Index of the next move, 0 to 3, shared by the light and heavy chains.
         */
        int stage;
        /**
         * Both times are in player ticks, and MIN_VALUE means no action has happened yet.
         */
        long cooldownUntil = Long.MIN_VALUE;
        long lastAction = Long.MIN_VALUE;
    }
}
