package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.KickModeSyncPacket;
import com.example.generichenshin.network.MobSkillAnimationPacket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side handling of the Rider Kick / Rider Punch abilities.
 * <p>
 * Players toggle "kick mode" and then trigger a kick or punch through KRC; while
 * the ability runs, this service steps the motion, hit detection and particles.
 * Rider Mobs pick a kick or punch on their own against their current target and
 * broadcast animation keyframes to clients.
 */
public final class KickService {

    private static final Map<UUID, String> ACTIVE_ABILITY = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ABILITY_TICKS = new ConcurrentHashMap<>();
    /** Agito form cached for the ability duration. */
    private static final Map<UUID, AgitoForm> CACHED_FORM = new ConcurrentHashMap<>();
    /** Safety bound: clear stale ACTIVE_ABILITY entries if KRC somehow stops reporting
     *  ability tick > 0. */
    private static final int MAX_ABILITY_TICKS = 200;

    /** Track which target each Rider Mob is locked onto during an ability so we can
     *  force-look it each tick while it runs the kick/punch animation. */
    private static final Map<UUID, UUID> MOB_KICK_TARGETS = new ConcurrentHashMap<>();
    /** Tick until which a Rider Mob's fall distance is kept at zero after triggering an ability. */
    private static final Map<UUID, Integer> MOB_FALL_PROTECT_UNTIL = new ConcurrentHashMap<>();
    /** Last tick at which a Rider Mob kicked/punched, used as an internal cooldown
     *  so they don't immediately kick again. */
    private static final Map<UUID, Integer> MOB_SKILL_LAST_USE = new ConcurrentHashMap<>();
    /** Track which Rider Mobs have had their ability meter ensured so we
     *  only do it once. */
    private static final Set<UUID> MOB_METER_ENSURED = ConcurrentHashMap.newKeySet();

    /**
     * CACHED_FORM holds one of these per player while an ability runs.
     */
    private enum AgitoForm { NONE, GROUND, FLAME, STORM, TRINITY, SHINING }

    // Cache for isRiderMob: class-level + entity UUID result cache
    private static final Map<Class<?>, Boolean> RIDER_MOB_CLASS_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> RIDER_MOB_RESULT_CACHE = new ConcurrentHashMap<>();

    private KickService() {
    }

    public static net.minecraft.network.chat.Component toggleKickMode(ServerPlayer player) {
        boolean newMode = !HenshinConfig.kickMode(player.getUUID());
        HenshinConfig.setKickMode(player.getUUID(), newMode);
        if (newMode) {
            // Clear any existing KRC skill state when entering kick mode
            com.example.generichenshin.compat.KrcCompat.clearKrcSkillState(player);
            // Clear active royal card layers
            com.example.generichenshin.compat.KrcCompat.clearRoyalCardLayers(player);
            // Unlike the two calls above, this one takes no player, so entering kick mode resets
            // that state for everyone.
            com.example.generichenshin.compat.KrcCompat.clearOmaFrozen();
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new KickModeSyncPacket(newMode));
        return net.minecraft.network.chat.Component.translatable(
                newMode ? "message.generic_henshin.kick_on" : "message.generic_henshin.kick_off");
    }

    public static net.minecraft.network.chat.Component doKick(ServerPlayer player) {
        return doAbility(player, "rider_kick");
    }

    public static net.minecraft.network.chat.Component doPunch(ServerPlayer player) {
        return doAbility(player, "rider_punch");
    }

    private static net.minecraft.network.chat.Component doAbility(ServerPlayer player, String defaultAbility) {
        String ability = com.example.generichenshin.compat.FormAbilityHelper.resolveServerAbility(player, defaultAbility);
        if (ability == null) return null;
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("doAbility {} called by {} (kickMode={}, transformed={}, cooldown={}, tick={})",
                ability,
                player.getName().getString(),
                HenshinConfig.kickMode(player.getUUID()),
                KrcCompat.isTransformed(player),
                KrcCompat.getAbilityCooldown(player),
                KrcCompat.getAbilityTick(player));
        }
        if (!KrcCompat.ensureInit()) {
            return net.minecraft.network.chat.Component.translatable("message.generic_henshin.no_krc");
        }
        if (!HenshinConfig.kickMode(player.getUUID())) {
            return net.minecraft.network.chat.Component.translatable("message.generic_henshin.kick_need_mode");
        }
        if (!KrcCompat.isTransformed(player)) {
            return net.minecraft.network.chat.Component.translatable("message.generic_henshin.kick_not_transformed");
        }
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            return net.minecraft.network.chat.Component.translatable("message.generic_henshin.kick_cooldown");
        }
        // If KRC already has an ability running, don't re-trigger it.
        if (KrcCompat.getAbilityTick(player) > 0) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("{} ability already active by KRC (tick={}), skip re-trigger",
                    player.getName().getString(), KrcCompat.getAbilityTick(player));
            }
            return null;
        }
        // joker_memory_kick is driven by a special handler instead of KRC's trigger.
        boolean ok = ability.equals("joker_memory_kick")
                ? com.example.generichenshin.compat.FormAbilityHelper.directTriggerSpecial(player, ability)
                : KrcCompat.triggerAbility(player, ability);
        if (!ok) {
            return net.minecraft.network.chat.Component.translatable(
                "message.generic_henshin.krc_broken", ability);
        }
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("{} triggered {} (tick={})",
                player.getName().getString(), ability, KrcCompat.getAbilityTick(player));
        }
        // Track the ability for the per-tick handler
        ACTIVE_ABILITY.put(player.getUUID(), ability);
        ABILITY_TICKS.put(player.getUUID(), 0);
        return null;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();

        String ability = ACTIVE_ABILITY.get(uuid);
        if (ability == null) return;

        // Counts up from 0, so the first handled tick after a trigger is 1; the particle burst and
        // the grace period both depend on that starting value.
        int tick = ABILITY_TICKS.merge(uuid, 1, Integer::sum);
        boolean isKick = "rider_kick".equals(ability);

        // KRC counts its own ability tick down; once it is 0 the ability is over,
        // so clear our state instead of waiting for MAX_ABILITY_TICKS.
        int krcAbiTick = KrcCompat.getAbilityTick(player);
        // KRC's tick can still read 0 on the first ticks after a trigger, so state is only dropped
        // after 10 of our own ticks; before that, and afterwards too, this tick does nothing but
        // count.
        if (krcAbiTick <= 0) {
            if (tick > 10) { // grace period before giving up on KRC's tick
                ACTIVE_ABILITY.remove(uuid);
                ABILITY_TICKS.remove(uuid);
                CACHED_FORM.remove(uuid);
            }
            return;
        }

        // Step KRC's kick/punch motion for the generic abilities.
        if (com.example.generichenshin.compat.FormAbilityHelper.isGenericKickOrPunch(ability)) {
            // Anything that isn't "rider_kick" is stepped as a punch here.
            if (isKick) com.example.generichenshin.compat.KrcCompat.tickKick(player);
            else com.example.generichenshin.compat.KrcCompat.tickPunch(player);
            // Do our own hit detection.
            com.example.generichenshin.compat.KrcCompat.tickHitDetection(player);
        }

        // Resolve the Agito form once per ability
        CACHED_FORM.computeIfAbsent(uuid, id -> agitoForm(player));

        spawnAbilityParticles(player, isKick, tick);

        // Hard cap: at tick 200 state is dropped even if KRC still reports an ability running.
        if (tick >= MAX_ABILITY_TICKS) {
            ACTIVE_ABILITY.remove(uuid);
            ABILITY_TICKS.remove(uuid);
            CACHED_FORM.remove(uuid);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity)) return;
        if (event.getEntity() instanceof Player) return;
        LivingEntity entity = (LivingEntity) event.getEntity();
        if (entity.level().isClientSide()) return;
        if (!isRiderMob(entity)) return;
        tickRiderMob(entity);
    }

    private static void tickRiderMob(LivingEntity entity) {
        if (!KrcCompat.ensureInit()) return;
        UUID uuid = entity.getUUID();

        if (!HenshinConfig.isMobSkillsEnabled()) {
            // Skills disabled: do not tick any ability, clear stale state.
            clearMobAbility(uuid);
            MOB_SKILL_LAST_USE.remove(uuid);
            MOB_METER_ENSURED.remove(uuid);
            return;
        }

        String ability = ACTIVE_ABILITY.get(uuid);
        if (ability != null) {
            // Mobs share ACTIVE_ABILITY and ABILITY_TICKS with players, keyed by UUID; the counter
            // starts at 1 on the first tick after a trigger, which is what broadcastMobAnim
            // expects for its jump frame.
            int counter = ABILITY_TICKS.merge(uuid, 1, Integer::sum);
            boolean isKick = "rider_kick".equals(ability);
            int krcAbiTick = KrcCompat.getAbilityTick(entity);
            if (krcAbiTick > 0) {
                // Override the vertical jump velocity for mobs at this point of the kick.
                if (krcAbiTick == 3 && isKick) {
                    Vec3 mv = entity.getDeltaMovement();
                    entity.setDeltaMovement(mv.x,
                            HenshinConfig.getMobSkillKickJumpOverride(),
                            mv.z);
                }
                // Remove AI interference during active ability so nothing fights our control
                stopMobNavigation(entity);
                // Force-look the locked target every tick while the kick/punch animation plays
                lockMobTarget(entity);
                protectMobFall(entity);
                // Broadcast animation keyframes to clients
                broadcastMobAnim(entity, counter, isKick);
            } else if (counter > 10) { // the player path's grace period: KRC's tick can still read 0 at first
                // Ability finished: play the landing animation and clear state. Fall protection is
                // kept until its own end, as the mob may still be in the air.
                if (entity.level() instanceof ServerLevel srv) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
                        srv, new MobSkillAnimationPacket(entity.getId(), "default.land"));
                }
                Integer fallUntil = MOB_FALL_PROTECT_UNTIL.get(uuid);
                clearMobAbility(uuid);
                if (fallUntil != null) MOB_FALL_PROTECT_UNTIL.put(uuid, fallUntil);
            }
            return;
        }

        // Fall protection runs every tick, also after the ability's end while the mob may still
        // fall; the skill checks below run only on check-interval ticks.
        protectMobFall(entity);
        if (entity.tickCount % HenshinConfig.getMobSkillCheckInterval() != 0) return;
        if (!(entity instanceof Mob mob)) return;
        LivingEntity target = mob.getTarget();
        if (target == null) return;

        // With the same interval and an unchanged tickCount, this repeats the check above and
        // never rejects anything the first one let through.
        if (entity.tickCount % HenshinConfig.getMobSkillCheckInterval() != 0) return;

        // Ensure the ability meter exists, once per entity
        if (!MOB_METER_ENSURED.contains(uuid)) {
            // If the meter cannot be created the mob is not marked, so the attempt repeats on
            // every later check.
            if (!KrcCompat.ensureAbilityMeter(entity)) return;
            MOB_METER_ENSURED.add(uuid);
        }

        // Internal cooldown: don't kick again within N ticks of the last attack
        Integer lastUse = MOB_SKILL_LAST_USE.get(uuid);
        // tickCount is per entity, so this is a tick count since the last trigger; for example a
        // last use at 400 with a 100-tick cooldown blocks until tickCount 500.
        if (lastUse != null
                && entity.tickCount - lastUse < HenshinConfig.getMobSkillInternalCooldownTicks()) {
            return;
        }

        // KRC ability cooldown check
        if (KrcCompat.getAbilityCooldown(entity) > 0) return;

        String chosenAbility = null;
        // Kick is chosen only when the target is at or below the health fraction, in kick range
        // and in sight; otherwise a punch within punch range. A low-health target out of kick
        // range gets nothing, never a fallback punch.
        boolean lowHp = target.getHealth() <= target.getMaxHealth() * HenshinConfig.getMobSkillKickThreshold();
        double distSq = entity.distanceToSqr(target);
        // Distances are compared squared to avoid a square root; a range of 6 gives 36.
        double kickRangeSq = (double) HenshinConfig.getMobSkillKickRange() * HenshinConfig.getMobSkillKickRange();
        if (lowHp && distSq <= kickRangeSq && entity.hasLineOfSight(target)) {
            chosenAbility = "rider_kick";
        } else if (!lowHp && distSq <= (double) HenshinConfig.getMobSkillPunchRange() * HenshinConfig.getMobSkillPunchRange()) {
            chosenAbility = "rider_punch";
        }

        if (chosenAbility != null) {
            // Nothing is recorded unless KRC accepts the trigger, so a failed trigger leaves the
            // mob free to try again at the next check.
            if (KrcCompat.triggerAbility(entity, chosenAbility)) {
                ACTIVE_ABILITY.put(uuid, chosenAbility);
                ABILITY_TICKS.put(uuid, 0);
                MOB_SKILL_LAST_USE.put(uuid, entity.tickCount);
                // The KRC cooldown is set here as well as the internal one, so whichever is longer
                // decides when the mob may act again.
                KrcCompat.setAbilityCooldown(entity, HenshinConfig.getMobSkillCooldownTicks());
                MOB_KICK_TARGETS.put(uuid, target.getUUID());
                // Fall protection outlives the ability when the configured ticks run past its end,
                // because protectMobFall keeps checking this entry between abilities.
                MOB_FALL_PROTECT_UNTIL.put(uuid, entity.tickCount +
                        HenshinConfig.getMobSkillFallProtectionTicks());
                // Face the locked target as the ability begins
                lockMobTarget(entity);
            }
        }
    }

    private static void clearMobAbility(UUID uuid) {
        ACTIVE_ABILITY.remove(uuid);
        ABILITY_TICKS.remove(uuid);
        CACHED_FORM.remove(uuid);
        MOB_KICK_TARGETS.remove(uuid);
        MOB_FALL_PROTECT_UNTIL.remove(uuid);
    }

    /** Stop the mob's navigation so it doesn't fight the ability movement. */
    private static void stopMobNavigation(LivingEntity entity) {
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Sends the animation keyframe matching the current ability tick to clients.
     */
    private static void broadcastMobAnim(LivingEntity entity, int counter, boolean isKick) {
        String animName = null;
        // Counter 1 is the first active tick; the jump frame depends on whether the mob was still
        // grounded at that moment.
        if (counter == 1) {
            animName = entity.onGround() ? "default.rider_floor_jump" : "default.rider_jump";
        } else if (isKick) {
            // Kick Animation Indices
            // jump(1) -> flip(16) -> kick(24) -> kick_loop(40)
            if      (counter == 16) animName = "default.flip";
            else if (counter == 24) animName = "default.kick";
            else if (counter == 40) animName = "default.kick_loop";
        } else {
            // Punch Animation Indices
            // punch_flip(7) -> punch(17)
            if      (counter == 7)  animName = "default.flip";
            else if (counter == 17) animName = "default.punch";
        }

        if (animName != null && entity.level() instanceof ServerLevel srv) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
                srv, new MobSkillAnimationPacket(entity.getId(), animName));
        }
    }

    /** Force the locked-in kick target to stay in crosshair each tick while the jump is in-flight. */
    private static void lockMobTarget(LivingEntity entity) {
        UUID targetId = MOB_KICK_TARGETS.get(entity.getUUID());
        if (targetId == null) return;
        Level level = entity.level();
        if (!(level instanceof ServerLevel srv)) return;
        Entity target = srv.getEntity(targetId);
        if (!(target instanceof LivingEntity livingTarget)) return;
        if (!livingTarget.isAlive()) return;
        if (entity instanceof Mob mob) {
            mob.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    livingTarget.getEyePosition());
            // lookAt turns the body and head now; the look-control call keeps the head on the
            // target between AI updates, limited to 30 degrees per tick in each direction.
            mob.getLookControl().setLookAt(livingTarget, 30.0f, 30.0f);
        }
    }

    /** Zero out fall distance while the mob's fall protection is active. */
    private static void protectMobFall(LivingEntity entity) {
        UUID uuid = entity.getUUID();
        Integer until = MOB_FALL_PROTECT_UNTIL.get(uuid);
        if (until == null) return;
        // The bound is exclusive: protection set until tick 120 zeroes fall distance up to tick
        // 119, then the entry is dropped on its first check at 120 or later.
        if (entity.tickCount < until) {
            entity.fallDistance = 0.0f;
        } else {
            MOB_FALL_PROTECT_UNTIL.remove(uuid);
        }
    }

    private static boolean isRiderMob(LivingEntity entity) {
        if (entity == null) return false;
        UUID uuid = entity.getUUID();
        // Results are cached per UUID until death or leaving the level, so a tag added to a mob
        // afterwards is not seen until then.
        Boolean cached = RIDER_MOB_RESULT_CACHE.get(uuid);
        if (cached != null) return cached;

        boolean result;
        // Check persistent data first — already-tagged mobs skip class lookup
        if (entity.getPersistentData().getBoolean("gh_lj_krc_full_set")) {
            result = true;
        } else {
            Class<?> cls = entity.getClass();
            Boolean classResult = RIDER_MOB_CLASS_CACHE.get(cls);
            if (classResult != null) {
                result = classResult;
            } else {
                // Only the simple class name is checked, so same-named classes in different
                // packages share one result.
                result = MobSkillService.isRiderMobClassName(cls.getSimpleName());
                RIDER_MOB_CLASS_CACHE.put(cls, result);
            }
        }
        RIDER_MOB_RESULT_CACHE.put(uuid, result);
        return result;
    }

    @SubscribeEvent
    public static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Any entity in a death event is a LivingEntity, so this branch always runs; CACHED_FORM,
        // which only players fill, is cleared through clearMobAbility.
        if (entity instanceof LivingEntity) {
            UUID uuid = entity.getUUID();
            clearMobAbility(uuid);
            MOB_SKILL_LAST_USE.remove(uuid);
            MOB_METER_ENSURED.remove(uuid);
            RIDER_MOB_RESULT_CACHE.remove(uuid);
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(
            net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        var entity = event.getEntity();
        if (entity == null) return;
        UUID uuid = entity.getUUID();
        // The ability in progress is dropped together with its cached form, so the next ability
        // resolves its own form.
        RIDER_MOB_RESULT_CACHE.remove(uuid);
        ACTIVE_ABILITY.remove(uuid);
        ABILITY_TICKS.remove(uuid);
        CACHED_FORM.remove(uuid);
        MOB_KICK_TARGETS.remove(uuid);
        MOB_FALL_PROTECT_UNTIL.remove(uuid);
        MOB_SKILL_LAST_USE.remove(uuid);
        MOB_METER_ENSURED.remove(uuid);
    }

    private static AgitoForm agitoForm(ServerPlayer player) {
        var feet = player.getItemBySlot(EquipmentSlot.FEET);
        // Anything other than a KRC belt in the feet slot means no Agito effects.
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return AgitoForm.NONE;
        String rider = KrcCompat.getRiderName(feet.getItem());
        if (rider == null || !rider.toLowerCase().contains("agito")) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled())
                GenericHenshinMod.LOGGER.debug("agitoForm: riderName='{}' -> not agito", rider);
            return AgitoForm.NONE;
        }
        // currentFormId never returns null, so toLowerCase is always safe; an empty id falls
        // through to GROUND.
        String formId = currentFormId(player, feet).toLowerCase();
        if (GenericHenshinMod.LOGGER.isDebugEnabled())
            GenericHenshinMod.LOGGER.debug("agitoForm: rider='{}' formId='{}'", rider, formId);
        // The order decides ids that hold more than one keyword: "flame" wins over "storm",
        // "shining" and "trinity"; TRINITY is only found after the other three fail, and it has no
        // particle case, so it draws the default particles.
        if (formId.contains("flame")) return AgitoForm.FLAME;
        if (formId.contains("storm")) return AgitoForm.STORM;
        if (formId.contains("shining")) return AgitoForm.SHINING;
        if (formId.contains("trinity")) return AgitoForm.TRINITY;
        return AgitoForm.GROUND;
    }

    private static String currentFormId(ServerPlayer player, net.minecraft.world.item.ItemStack feet) {
        String serial = KrcCompat.ensureBeltSerial(feet);
        String saved = serial == null ? null
                : HenshinConfig.lastForm(player.getUUID(), serial);
        // A form saved for this belt serial takes priority over the belt's first base form.
        if (saved != null) return saved;
        var base = KrcCompat.getBeltBaseFormIds(feet.getItem());
        // The first base form stands in when nothing is saved or the belt has no serial.
        return base.isEmpty() ? "" : (String) base.get(0);
    }

    private static void spawnAbilityParticles(ServerPlayer player, boolean isKick, int tick) {
        // The cast holds because onPlayerTick only passes ServerPlayer instances.
        ServerLevel level = (ServerLevel) player.level();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        // Use the form cached for this ability
        AgitoForm form = CACHED_FORM.getOrDefault(player.getUUID(), AgitoForm.NONE);

        // Tick 1 is the first counted tick after a trigger, so the burst plays once per ability; a
        // tick that ends the ability early never reaches here.
        if (tick == 1) {
            // Kick/punch initiation burst
            level.sendParticles(ParticleTypes.CLOUD, x, y + 0.1, z, 14, 0.4, 0.1, 0.4, 0.05);
            switch (form) {
                case FLAME:
                    level.sendParticles(ParticleTypes.FLAME, x, y + 0.5, z, 18, 0.4, 0.4, 0.4, 0.05);
                    level.sendParticles(ParticleTypes.LAVA, x, y + 0.4, z, 6, 0.3, 0.3, 0.3, 0.0);
                    break;
                case STORM:
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y + 0.5, z, 4, 0.3, 0.3, 0.3, 0.0);
                    level.sendParticles(ParticleTypes.CLOUD, x, y + 0.5, z, 10, 0.3, 0.2, 0.3, 0.02);
                    break;
                case SHINING:
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, x, y + 0.5, z, 1, 0.0, 0.0, 0.0, 0.0);
                    level.sendParticles(ParticleTypes.GLOW, x, y + 0.5, z, 12, 0.5, 0.5, 0.5, 0.02);
                    break;
                default:
                    level.sendParticles(ParticleTypes.CRIT, x, y + 0.5, z, 12, 0.4, 0.4, 0.4, 0.05);
                    break;
            }
            level.sendParticles(ParticleTypes.EXPLOSION, x, y + 0.5, z, 1, 0.0, 0.0, 0.0, 0.0);
        } else if (tick % 6 == 0) {
            // Periodic trail particles around the player
            if (isKick) {
                switch (form) {
                    case FLAME:
                        level.sendParticles(ParticleTypes.FLAME, x, y + 0.5, z, 3, 0.2, 0.2, 0.2, 0.01);
                        break;
                    case STORM:
                        level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y + 0.5, z, 1, 0.0, 0.0, 0.0, 0.0);
                        break;
                    case SHINING:
                        level.sendParticles(ParticleTypes.GLOW, x, y + 0.5, z, 3, 0.2, 0.2, 0.2, 0.01);
                        break;
                    default:
                        level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y + 0.5, z, 1, 0.0, 0.0, 0.0, 0.0);
                        break;
                }
            } else {
                level.sendParticles(ParticleTypes.CRIT, x, y + 0.6, z, 4, 0.2, 0.2, 0.2, 0.01);
            }
        }

        // Point of impact strike explosions (spawn whenever target is in region)
        if (tick % 8 == 0) {
            Vec3 look = player.getLookAngle();
            // The box stretches 3 blocks along the look direction and then grows 1.5 blocks on
            // every side, so targets just behind the player can fall inside.
            AABB box = player.getBoundingBox().expandTowards(look.scale(3.0)).inflate(1.5);
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != player && e.isAlive() && !(e instanceof Player));
            if (!targets.isEmpty()) {
                // Only the first match gets effects; the order of getEntitiesOfClass decides which
                // one, not its distance.
                LivingEntity target = targets.get(0);
                double tx = target.getX();
                double ty = target.getY() + target.getBbHeight() / 2.0;
                double tz = target.getZ();
                
                level.sendParticles(ParticleTypes.EXPLOSION, tx, ty, tz, 2, 0.3, 0.3, 0.3, 0.0);
                
                switch (form) {
                    case FLAME:
                        level.sendParticles(ParticleTypes.FLAME, tx, ty, tz, 14, 0.5, 0.5, 0.5, 0.05);
                        break;
                    case STORM:
                        level.sendParticles(ParticleTypes.SWEEP_ATTACK, tx, ty, tz, 6, 0.4, 0.4, 0.4, 0.0);
                        break;
                    case SHINING:
                        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, tx, ty, tz, 1, 0.0, 0.0, 0.0, 0.0);
                        level.sendParticles(ParticleTypes.GLOW, tx, ty, tz, 10, 0.5, 0.5, 0.5, 0.05);
                        break;
                    default:
                        level.sendParticles(ParticleTypes.CRIT, tx, ty, tz, 10, 0.5, 0.5, 0.5, 0.05);
                        break;
                }
                level.sendParticles(ParticleTypes.FIREWORK, tx, ty, tz, 4, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID uuid = player.getUUID();
            ACTIVE_ABILITY.remove(uuid);
            ABILITY_TICKS.remove(uuid);
            CACHED_FORM.remove(uuid);
        }
    }


}
