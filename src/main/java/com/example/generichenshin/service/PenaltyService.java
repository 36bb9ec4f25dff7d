/*
 * Punishes a transformed player who is brought to low health by a non-player mob. The punishment
 * forces them out of the transformation, resets their health, plays an explosion with knockback
 * and effects, and starts two per-player deadlines: a penalty cooldown and an armor lock. Both
 * deadlines live in static UUID-keyed maps. While the lock is active, a per-tick handler strips
 * the belt's armor back into the inventory, and death clears both deadlines. Flavor lines are
 * chosen by a key derived from the worn belt's rider name and shown on the action bar.
 * Transformation lines are queued in PENDING_LINES, re-sent by a server-tick countdown until their
 * duration runs out, and dropped on logout.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PenaltyService {
    /**
     * Epoch-millisecond deadline before which a player cannot be penalized again. It is written by
     * triggerPenalty, read by isInCooldown and cleared on death. Expired entries are not removed;
     * they simply compare as inactive against the current time.
     */
    private static final Map<UUID, Long> PENALTY_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond deadline for the armor lock enforced by onPlayerTick. It follows the same
     * lifecycle as the cooldown map, but its length comes from the equip-lock setting, so the two
     * can expire at different times.
     */
    private static final Map<UUID, Long> PENALTY_EQUIP_LOCK_UNTIL = new ConcurrentHashMap<>();
    /**
     * Main penalty-line pool per rider key, built once at class load. randomLine merges it with
     * RIDER_EXTRA_LINES before drawing, and looks up "generic" when a key is absent.
     */
    private static final Map<String, List<String>> RIDER_LINES = buildRiderLines();
    /**
     * Second penalty-line pool with the same keys. randomLine appends it to the main pool, so
     * every entry in either pool has equal weight.
     */
    private static final Map<String, List<String>> RIDER_EXTRA_LINES = buildRiderExtraLines();
    /**
     * Transformation lines per rider key. Unlike penalty lines, they are drawn only by
     * maybePlayTransformLine and go through showLine, so they are repeated.
     */
    private static final Map<String, List<String>> RIDER_TRANSFORM_LINES = buildRiderTransformLines();
    /**
     * Holds at most one repeating action-bar line per player. A new showLine call replaces the
     * previous entry, and onServerTick counts entries down and drops them when their duration is
     * used up.
     */
    private static final Map<UUID, PendingLine> PENDING_LINES = new ConcurrentHashMap<>();

    /**
     * Only the static members are used, so the constructor is private.
     */
    private PenaltyService() {
    }

    /**
     * Runs after damage has been applied, so getHealth already reflects the hit being judged. Any
     * failed guard returns with no side effects. Only a transformed player, not exempt for
     * creative mode, outside cooldown, hit by a living non-player and left at or below the
     * threshold is penalized.
     */
    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Post event) {
        // The ServerPlayer pattern filters out non-players and binds the typed variable used
        // below. The client-side check keeps the handler from acting on a client world.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // The master switch disables the whole penalty, including cooldown and lock bookkeeping.
        if (!HenshinConfig.isPenaltyEnabled()) {
            return;
        }
        // Creative players are exempt only when the creative-immunity option is on; otherwise
        // creative mode makes no difference here.
        if (HenshinConfig.isCreativeImmune() && player.isCreative()) {
            return;
        }
        // Untransformed players are never penalized. The cooldown stops a second penalty on the
        // next hit, which could otherwise fire again because triggerPenalty resets health to a
        // value that may already be under the threshold.
        if (!KrcCompat.isTransformed(player) || isInCooldown(player)) {
            return;
        }
        // getEntity returns the responsible entity, such as the shooter of an arrow rather than
        // the arrow itself. Damage with no causing entity, like falling or burning, yields null
        // and fails the next check.
        Entity source = event.getSource().getEntity();
        // Only living non-player attackers count: mob damage can trigger the penalty,
        // player-versus-player damage cannot.
        if (!(source instanceof LivingEntity) || source instanceof Player) {
            return;
        }
        // The boundary is inclusive. With a threshold of 6.0, a player left at exactly 6.0 is
        // penalized; one left at 6.5 is not.
        if (player.getHealth() > HenshinConfig.getPenaltyThreshold()) {
            return;
        }
        triggerPenalty(player);
    }

    /**
     * Enforces the equip lock on every player tick while the lock deadline lies in the future.
     * Once the deadline passes, the handler returns at its first check.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The lock check comes first, so unlocked players cost one map lookup per tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isEquipLocked(player)) {
            return;
        }
        // Armor is matched against the belt worn in the feet slot. With no belt there is nothing
        // to compare against, so any other armor is left alone.
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return;
        }
        // Each slot is compared by exact Item identity with the part this belt defines for that
        // slot. A belt that defines no part for a slot (null) skips that comparison.
        boolean hasAnyPart = false;
        Item beltHelmet = KrcCompat.getBeltHelmet(feet.getItem());
        Item beltChestplate = KrcCompat.getBeltChestplate(feet.getItem());
        Item beltLeggings = KrcCompat.getBeltLeggings(feet.getItem());
        if (beltHelmet != null && player.getItemBySlot(EquipmentSlot.HEAD).getItem() == beltHelmet) {
            hasAnyPart = true;
        }
        if (beltChestplate != null && player.getItemBySlot(EquipmentSlot.CHEST).getItem() == beltChestplate) {
            hasAnyPart = true;
        }
        if (beltLeggings != null && player.getItemBySlot(EquipmentSlot.LEGS).getItem() == beltLeggings) {
            hasAnyPart = true;
        }
        // One matching piece is enough to strip the set. For example, a player who re-equips only
        // the chestplate during the lock loses it again on the next tick.
        if (hasAnyPart) {
            ArmorService.unequipArmorToInventory(player, feet.getItem());
        }
    }

    /**
     * A player who dies while still transformed is stripped the same way as in a penalty, but
     * without explosion, effects, health reset or new deadlines.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        if (KrcCompat.isTransformed(player)) {
            forceUnhenshin(player);
        }
        // Clearing both deadlines lets the respawned player transform, and be penalized, again
        // straight away instead of waiting out an earlier penalty.
        PENALTY_COOLDOWN_UNTIL.remove(player.getUUID());
        PENALTY_EQUIP_LOCK_UNTIL.remove(player.getUUID());
    }

    /**
     * Runs the penalty in a fixed order: deadlines, lock effect, forced un-transform, health
     * reset, then the explosion, movement and status effects. Setting the deadlines first means
     * isInCooldown and isEquipLocked already return true while the remaining steps run.
     */
    private static void triggerPenalty(ServerPlayer player) {
        // Deadlines use System.currentTimeMillis, so they count wall-clock time even if the server
        // lags. Example: a 30-second cooldown stored at time T becomes T + 30000. The 1000L
        // literal makes the product a long.
        PENALTY_COOLDOWN_UNTIL.put(player.getUUID(), System.currentTimeMillis() + HenshinConfig.getPenaltyCooldownSeconds() * 1000L);
        // Same scheme for the lock. Example: 15 seconds at time T gives T + 15000, which
        // onPlayerTick and isEquipLocked compare against.
        PENALTY_EQUIP_LOCK_UNTIL.put(player.getUUID(), System.currentTimeMillis() + HenshinConfig.getPenaltyEquipLockSeconds() * 1000L);
        // 添加冷却效果
        Optional<Holder.Reference<MobEffect>> cooldownEffect = 
            BuiltInRegistries.MOB_EFFECT.getHolder(
                ResourceKey.create(
                    Registries.MOB_EFFECT,
                    ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")
                )
            );
        // The effect is looked up by registry id on every penalty. If it is not registered, no
        // icon is shown, but the lock still applies through the timestamp map.
        if (cooldownEffect.isPresent()) {
            // Duration converts the lock seconds to ticks at 20 per second, so 15 seconds gives
            // 300 ticks and the icon matches the lock deadline. After amplifier 0, the flags are:
            // not ambient, particles visible, icon shown.
            player.addEffect(new MobEffectInstance(
                cooldownEffect.get(), 
                HenshinConfig.getPenaltyEquipLockSeconds() * 20, 
                0, 
                false, 
                true, 
                true
            ));
        }
        // forceUnhenshin does nothing when no belt is in the feet slot. All following steps still
        // run in that case.
        forceUnhenshin(player);
        // 使用配置设置血量
        player.setHealth(HenshinConfig.getPenaltyResetHealth());
        // 使用配置的爆炸威力
        int explosionPower = HenshinConfig.getExplosionPower();
        // A power of 0 or less disables the explosion. Otherwise it is centred half a block above
        // the feet, with the player as source, no fire, and ExplosionInteraction.NONE, so no
        // blocks are broken.
        if (explosionPower > 0) {
            player.level().explode(
                player, 
                player.getX(), 
                player.getY() + 0.5, 
                player.getZ(), 
                explosionPower, 
                false, 
                Level.ExplosionInteraction.NONE
            );
        }
        // The sound is played with a null player argument, so everyone nearby hears it, including
        // the penalized player. It plays even when the explosion is disabled. Pitch is randomized
        // between 1.0 and 1.2.
        player.level().playSound(
            null,
            player.getX(), player.getY(), player.getZ(),
            SoundEvents.GENERIC_EXPLODE,
            SoundSource.PLAYERS,
            1.0F,
            1.0F + player.getRandom().nextFloat() * 0.2F
        );
        // 向后上方击退
        int knockbackStrength = HenshinConfig.getKnockbackStrength();
        // A strength of 0 or less leaves the player's velocity untouched.
        if (knockbackStrength > 0) {
            // Velocity is the reversed look direction, scaled by strength, plus one upward.
            // Example: strength 2 while looking along +X gives (-2, 1, 0). Looking straight down
            // gives (0, 2, 0) + (0, 1, 0) = (0, 3, 0).
            player.setDeltaMovement(player.getLookAngle().reverse().scale(knockbackStrength).add(0, 1, 0));
            // hurtMarked makes the server send the new velocity to the client. Without it, the
            // player's own client would keep its old motion.
            player.hurtMarked = true;
        }
        // Resistance at amplifier 4 (level V) blocks incoming damage for 100 ticks, that is 5
        // seconds, after the health reset.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
        // Absorption at amplifier 1 (level II) adds temporary extra health for the same 5 seconds.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
        // Fire resistance level I, also for 100 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0));
        // 粒子效果
        if (player.level() instanceof ServerLevel serverLevel) {
            // Particles are sent through ServerLevel so that clients receive them. Ten large smoke
            // particles spread 0.5 blocks on each axis around chest height, with speed 0.1.
            serverLevel.sendParticles(
                ParticleTypes.LARGE_SMOKE,
                player.getX(),
                player.getY() + 1.0,
                player.getZ(),
                10,
                0.5,
                0.5,
                0.5,
                0.1
            );
        }
        // 缓慢效果（持续时间与惩罚冷却相同）
        int penaltySlownessSeconds = HenshinConfig.getPenaltyCooldownSeconds();
        // Slowness reuses the cooldown setting converted to ticks. Example: 30 seconds gives 600
        // ticks.
        int slownessDuration = penaltySlownessSeconds * 20;
        // A cooldown of 0 seconds gives 0 ticks, and slowness is skipped.
        if (slownessDuration > 0) {
            // Amplifier 0 is slowness I. Particles are hidden, but the icon is shown.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slownessDuration, 0, false, false, true));
        }
        // 惩罚台词（使用配置）
        if (HenshinConfig.isPenaltyLinesEnabled() 
            && player.getRandom().nextInt(100) < HenshinConfig.getPenaltyLineChance()) {
            // nextInt(100) yields 0 to 99, so the configured chance acts as a percentage. A chance
            // of 25 passes on draws 0 to 24; 0 never shows a line, and 100 or more always does.
            String line = randomLine(player);
            if (line != null) {
                // The penalty line is shown once on the action bar (the true flag) and is not
                // queued in PENDING_LINES, unlike transformation lines.
                player.displayClientMessage(Component.literal(line), true);
            }
        }
    }

    /**
     * Strips the player's transformation; it acts only when a belt is in the feet slot. Serial and
     * form are read before the armor is unequipped. The weapon is captured only when both are
     * known.
     */
    private static void forceUnhenshin(ServerPlayer player) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return;
        }
        // Serial and form id together tell WeaponService.captureWeapon which weapon to take back
        // for this belt.
        String serial = KrcCompat.ensureBeltSerial(feet);
        // The form id is resolved before unequipArmorToInventory is called, so it comes from the
        // state as it was while transformed.
        String formId = currentFormId(player, feet);
        ArmorService.unequipArmorToInventory(player, feet.getItem());
        // If either value is null, the armor is still removed but no weapon is captured.
        if (serial != null && formId != null) {
            WeaponService.captureWeapon(player, serial, formId);
        }
    }

    /**
     * Picks the form to report in this order: the last form recorded for this player and belt
     * serial, else the first base form the belt defines, else null. Example: with no recorded form
     * and base forms [a, b], the result is a.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        // Without a serial, the per-player lookup is skipped and the base-form fallback decides.
        String lastForm = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (lastForm != null) {
            return lastForm;
        }
        List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        // An empty base-form list gives null, which makes forceUnhenshin skip weapon capture.
        return baseForms.isEmpty() ? null : baseForms.get(0);
    }

    /**
     * True while the stored cooldown deadline is later than now. No entry, or one in the past,
     * means no cooldown.
     */
    private static boolean isInCooldown(ServerPlayer player) {
        Long value = PENALTY_COOLDOWN_UNTIL.get(player.getUUID());
        return value != null && value > System.currentTimeMillis();
    }

    /**
     * Public query for whether the post-penalty armor lock is active. It uses the same comparison
     * as isInCooldown, against the lock map.
     */
    public static boolean isEquipLocked(ServerPlayer player) {
        Long value = PENALTY_EQUIP_LOCK_UNTIL.get(player.getUUID());
        return value != null && value > System.currentTimeMillis();
    }

    /**
     * Draws one penalty line from both pools for the player's rider key. Example: for a "kabuto"
     * key the combined list holds 4 + 4 = 8 entries and nextInt(8) picks one. For "generic" it
     * holds 6 + 4 = 10.
     */
    private static String randomLine(ServerPlayer player) {
        String riderKey = riderKey(player);
        // The map values come from List.of and are immutable, so they are copied into an
        // ArrayList. Calling addAll on them directly would throw UnsupportedOperationException.
        List<String> combined = new ArrayList<>(RIDER_LINES.getOrDefault(riderKey, RIDER_LINES.get("generic")));
        // Every key riderKey can return exists in both pools, so the "generic" default here only
        // applies to keys outside that set.
        combined.addAll(RIDER_EXTRA_LINES.getOrDefault(riderKey, RIDER_EXTRA_LINES.get("generic")));
        // This guard keeps nextInt from receiving a bound of zero, which it rejects.
        if (combined.isEmpty()) {
            return null;
        }
        return combined.get(player.getRandom().nextInt(combined.size()));
    }

    // ===== 变身台词 =====
    public static void maybePlayTransformLine(ServerPlayer player) {
        // Transformation lines have their own switch and chance, separate from the penalty-line
        // settings.
        if (!HenshinConfig.isTransformLinesEnabled()) {
            return;
        }
        // Returns when the 0 to 99 draw is at or above the chance. A chance of 40 therefore shows
        // a line on draws 0 to 39, about 40 percent of calls.
        if (player.getRandom().nextInt(100) >= HenshinConfig.getTransformLineChance()) {
            return;
        }
        String riderKey = riderKey(player);
        // Same key derivation as for penalty lines; "generic" covers a missing key.
        List<String> lines = RIDER_TRANSFORM_LINES.getOrDefault(riderKey, RIDER_TRANSFORM_LINES.get("generic"));
        // This guard covers a missing generic entry or an empty list before nextInt is called.
        if (lines == null || lines.isEmpty()) {
            return;
        }
        String line = lines.get(player.getRandom().nextInt(lines.size()));
        // Sent through showLine so the line is re-sent for a while instead of appearing only once.
        showLine(player, line);
    }

    /**
     * Uses the configured redisplay delay as the interval between sends.
     */
    private static void showLine(ServerPlayer player, String line) {
        int interval = HenshinConfig.getLineDisplayRedelayTicks();
        showLine(player, line, interval);
    }

    private static void showLine(ServerPlayer player, String line, int delayTicks) {
        // Total duration is the interval plus 60 ticks (3 seconds). Example: an interval of 20
        // gives 80, so the line is sent now and again after 20, 40, 60 and 80 server ticks, and
        // then the entry is removed.
        int duration = delayTicks + 60;
        showLine(player, line, delayTicks, duration);
    }

    /**
     * Sends the line immediately, then records it for onServerTick. Both the first countdown and
     * the repeat interval start at interval.
     */
    private static void showLine(ServerPlayer player, String line, int interval, int duration) {
        // The true flag puts the text on the action bar, where it fades on its own. Repeating it
        // keeps it visible.
        player.displayClientMessage(Component.literal(line), true);
        // 重新显示间隔和总时长
        PENDING_LINES.put(player.getUUID(), new PendingLine(line, interval, interval, duration));
    }

    /**
     * Runs once per server tick and drives every pending line. Entries are counted down, re-sent
     * and removed in one removeIf pass.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips building the entry-set iteration on the common tick where nothing is pending.
        if (PENDING_LINES.isEmpty()) return;
        // removeIf drops only entries whose predicate returns true. The predicate also updates
        // each PendingLine in place.
        PENDING_LINES.entrySet().removeIf(entry -> {
            PendingLine pl = entry.getValue();
            // Decrements before testing, so an entry created with ticks 20 fires on the twentieth
            // server tick after it was queued.
            pl.ticks--;
            if (pl.ticks <= 0) {
                // The player is looked up by UUID on each send. If they are offline nothing is
                // shown, but the countdown still advances and the entry is removed on schedule.
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    player.displayClientMessage(Component.literal(pl.line), true);
                }
                // 检查是否还需要继续显示
                pl.remainingTicks -= pl.interval;
                if (pl.remainingTicks <= 0) {
                    return true; // 移除
                }
                // Restarts the countdown for the next send.
                pl.ticks = pl.interval; // 重置下一个间隔
                return false;
            }
            return false;
        });
    }

    /**
     * Dropping the pending line on logout stops re-sending to a player who has left. Penalty
     * deadlines are kept, so a cooldown or lock still applies if the player returns before it
     * expires.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING_LINES.remove(player.getUUID());
        }
    }

    /**
     * Turns the worn belt's rider name into a key of the line maps. No belt, a non-belt item in
     * the feet slot, or a null name gives "generic".
     */
    private static String riderKey(ServerPlayer player) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return "generic";
        }
        String id = KrcCompat.getRiderName(feet.getItem());
        if (id == null) {
            return "generic";
        }
        // Lowercasing makes the substring tests below case-insensitive, since every pattern is
        // written in lowercase.
        String lower = id.toLowerCase();
        // The tests are substring checks and the first match wins. A name containing two patterns
        // gets the key of the earlier test.
        if (lower.contains("kabuto")) return "kabuto";
        if (lower.contains("kuuga")) return "kuuga";
        if (lower.contains("agito")) return "agito";
        if (lower.contains("faiz")) return "faiz";
        if (lower.contains("decade")) return "decade";
        // The pattern here is only three letters, so any name that passed the earlier tests and
        // contains it anywhere maps to "deno".
        if (lower.contains("den")) return "deno";
        if (lower.contains("ryuki")) return "ryuki";
        if (lower.contains("blade")) return "blade";
        if (lower.contains("hibiki")) return "hibiki";
        if (lower.contains("kiva")) return "kiva";
        // Three patterns lead to "w": "double" anywhere, "_w_" inside, or a name starting with
        // "w_". A "w" elsewhere in the name does not match.
        if (lower.contains("double") || lower.contains("_w_") || lower.startsWith("w_")) return "w";
        if (lower.contains("ooo") || lower.contains("o_oo")) return "ooo";
        if (lower.contains("fourze")) return "fourze";
        if (lower.contains("wizard")) return "wizard";
        if (lower.contains("gaim")) return "gaim";
        if (lower.contains("drive")) return "drive";
        // Both spellings, with and without the underscore, map to one key. The next two tests
        // follow the same pattern.
        if (lower.contains("ex_aid") || lower.contains("exaid")) return "exaid";
        if (lower.contains("build")) return "build";
        if (lower.contains("zi_o") || lower.contains("zio")) return "zio";
        if (lower.contains("zero_one") || lower.contains("zeroone")) return "zero_one";
        if (lower.contains("saber")) return "saber";
        if (lower.contains("revice")) return "revice";
        if (lower.contains("geats")) return "geats";
        if (lower.contains("gotchard")) return "gotchard";
        if (lower.contains("gavv")) return "gavv";
        // Any name that matches no pattern uses the generic pools.
        return "generic";
    }

    /**
     * Builds the main penalty-line pool. Keys must match the strings riderKey returns, and each
     * value is an immutable list.
     */
    private static Map<String, List<String>> buildRiderLines() {
        // The map is concurrent, but after class initialization it is only read.
        Map<String, List<String>> map = new ConcurrentHashMap<>();
        // "generic" is the fallback pool when no belt or no recognized name is worn. It has six
        // entries, while each named key has four.
        map.put("generic", List.of(
            "\u53ef\u6076\u2026\u2026\u53d8\u8eab\u6491\u4e0d\u4f4f\u4e86\u2026\u2026\uff01",
            "\u4e0d\u884c\u2026\u2026\u8fd9\u8eab\u529b\u91cf\u5230\u6781\u9650\u4e86\u5417\u2026\u2026\uff01",
            "\u600e\u4e48\u4f1a\u2026\u2026\u88ab\u6253\u7834\u4e86\u5417\u2026\u2026\uff01",
            "\u8fd8\u4e0d\u80fd\u2026\u2026\u5728\u8fd9\u91cc\u5012\u4e0b\u2026\u2026\uff01",
            "\u545c\u2026\u2026\u94e0\u7532\u5728\u5d29\u6e83\u2026\u2026\uff01",
            "\u8fd9\u5c31\u662f\u2026\u2026\u5403\u762a\u7684\u611f\u89c9\u5417\u2026\u2026\uff01"
        ));
        map.put("kabuto", List.of(
            "Clock Up \u4e5f\u2026\u2026\u6765\u4e0d\u53ca\u4e86\u5417\u2026\u2026\uff01",
            "\u7532\u6597\u7684\u53d8\u8eab\u2026\u2026\u88ab\u6253\u7834\u4e86\u5417\u2026\u2026\uff01",
            "\u5929\u9053\u7684\u901f\u5ea6\u2026\u2026\u7adf\u7136\u4e5f\u4f1a\u8f93\u2026\u2026\uff01",
            "\u5976\u5976\u8bf4\u8fc7\u2026\u2026\u771f\u6b63\u7684\u5f3a\u8005\u4e0d\u4f1a\u5728\u8fd9\u91cc\u5012\u4e0b\uff01"
        ));
        map.put("kuuga", List.of(
            "\u4e3a\u4e86\u7b11\u5bb9\u2026\u2026\u6211\u8fd8\u4e0d\u80fd\u8f93\u2026\u2026\uff01",
            "\u7a7a\u6211\u7684\u529b\u91cf\u2026\u2026\u5230\u6781\u9650\u4e86\u5417\u2026\u2026\uff01",
            "\u8fd9\u6761\u8170\u5e26\u2026\u2026\u5728\u60b2\u9e23\u2026\u2026\uff01",
            "\u6211\u4e00\u5b9a\u4f1a\u2026\u2026\u5b88\u62a4\u4f4f\u5927\u5bb6\u7684\u7b11\u5bb9\uff01"
        ));
        map.put("agito", List.of(
            "\u89c9\u9192\u7684\u529b\u91cf\u2026\u2026\u8fd8\u4e0d\u591f\u5417\u2026\u2026\uff01",
            "\u4e9a\u6781\u9640\u7684\u5149\u2026\u2026\u8981\u7184\u706d\u4e86\u5417\u2026\u2026\uff01",
            "\u6211\u4e0d\u80fd\u5728\u8fd9\u91cc\u505c\u4e0b\u2026\u2026\uff01",
            "\u8fd9\u4efd\u529b\u91cf\u2026\u2026\u662f\u5b88\u62a4\u4eba\u7c7b\u7684\u5e0c\u671b\uff01"
        ));
        map.put("faiz", List.of(
            "555\u2026\u2026\u8fde\u53d8\u8eab\u90fd\u6491\u4e0d\u4f4f\u4e86\u5417\u2026\u2026\uff01",
            "\u5de7\u7237\u7684\u8170\u5e26\u2026\u2026\u5728\u62a5\u8b66\u2026\u2026\uff01",
            "\u8fd8\u6ca1\u6709\u7ed3\u675f\u2026\u2026\u6211\u8fd8\u80fd\u6218\u6597\u2026\u2026\uff01",
            "\u4e3a\u4e86\u4fdd\u62a4\u68a6\u60f3\u2026\u2026\u4e0d\u80fd\u5012\u4e0b\uff01"
        ));
        map.put("decade", List.of(
            "\u8fde\u63a5\u4e16\u754c\u7684\u9a91\u58eb\u2026\u2026\u4e5f\u4f1a\u5403\u762a\u5417\u2026\u2026\uff01",
            "Decade\u2026\u2026\u5361\u7247\u5728\u71c3\u70e7\u2026\u2026\uff01",
            "\u8fd9\u4e2a\u6b21\u5143\u2026\u2026\u8fd8\u8f6e\u4e0d\u5230\u6211\u8ba4\u8f93\uff01",
            "\u8def\u8fc7\u7684\u5047\u9762\u9a91\u58eb\u2026\u2026\u53ef\u4e0d\u4f1a\u5c31\u8fd9\u6837\u9000\u573a\uff01"
        ));
        map.put("deno", List.of(
            "\u8001\u5b50\u2026\u2026\u8981\u5728\u8fd9\u6761\u7ebf\u4e0a\u2026\u2026\uff01",
            "\u7535\u8f66\u7684\u7ebf\u8def\u2026\u2026\u65ad\u4e86\u5417\u2026\u2026\uff01",
            "\u8fd8\u6ca1\u5230\u7ec8\u70b9\u7ad9\u2026\u2026\u6211\u4e0d\u80fd\u4e0b\u8f66\u2026\u2026\uff01",
            "\u6843\u5854\u7f57\u65af\u90a3\u5bb6\u4f19\u2026\u2026\u4f1a\u7b11\u8bdd\u6211\u7684\u5427\u2026\u2026\uff01"
        ));
        map.put("ryuki", List.of(
            "\u955c\u4e16\u754c\u2026\u2026\u8981\u5173\u95ed\u4e86\u5417\u2026\u2026\uff01",
            "\u9f99\u9a91\u7684\u5361\u7247\u2026\u2026\u5728\u788e\u88c2\u2026\u2026\uff01",
            "\u6218\u6597\u2026\u2026\u8fd8\u6ca1\u5206\u51fa\u80dc\u8d1f\u2026\u2026\uff01",
            "\u5c31\u7b97\u662f\u5403\u762a\u2026\u2026\u6211\u4e5f\u4e0d\u4f1a\u9003\u907f\uff01"
        ));
        map.put("blade", List.of(
            "\u5c01\u5370\u5361\u7247\u2026\u2026\u5931\u63a7\u4e86\u5417\u2026\u2026\uff01",
            "\u5251\u5d0e\u2026\u2026\u8fd8\u4e0d\u80fd\u5728\u8fd9\u91cc\u8f93\u2026\u2026\uff01",
            "Undead \u8fd8\u5728\u2026\u2026\u6211\u4e0d\u80fd\u5012\u4e0b\uff01",
            "\u8fd9\u628a\u5251\u2026\u2026\u8fd8\u80fd\u7ee7\u7eed\u6218\u6597\uff01"
        ));
        map.put("hibiki", List.of(
            "\u97f3\u51fb\u2026\u2026\u88ab\u6253\u65ad\u4e86\u5417\u2026\u2026\uff01",
            "\u54cd\u9b3c\u7684\u9f13\u58f0\u2026\u2026\u4e0d\u80fd\u505c\u2026\u2026\uff01",
            "\u9b3c\u7684\u529b\u91cf\u2026\u2026\u5230\u6781\u9650\u4e86\u5417\u2026\u2026\uff01",
            "\u6211\u8fd8\u8981\u2026\u2026\u7ee7\u7eed\u6572\u54cd\u5b88\u62a4\u4e4b\u97f3\uff01"
        ));
        map.put("kiva", List.of(
            "Kiva \u7684\u6708\u591c\u2026\u2026\u8981\u88ab\u6253\u7834\u4e86\u5417\u2026\u2026\uff01",
            "\u5fb7\u5170\u57ce\u5821\u2026\u2026\u5728\u9707\u52a8\u2026\u2026\uff01",
            "\u5438\u8840\u9b3c\u4e4b\u738b\u2026\u2026\u4e5f\u6709\u8d25\u5317\u7684\u65f6\u5019\u5417\u2026\u2026\uff01",
            "\u4e3a\u4e86\u540c\u4f34\u2026\u2026\u6211\u4e0d\u80fd\u5012\u4e0b\uff01"
        ));
        // "w" must equal the string riderKey returns for its three patterns, or this pool is never
        // selected.
        map.put("w", List.of(
            "W \u7684\u8fde\u7ec4\u2026\u2026\u89e3\u9664\u4e86\u5417\u2026\u2026\uff01",
            "\u83f2\u5229\u666e\u2026\u2026\u770b\u6765\u8fd9\u6b21\u8981\u91cd\u65b0\u8bfb\u53d6\u4e86\u2026\u2026\uff01",
            "\u4e24\u4e2a\u4eba\u7684\u4fa6\u63a2\u2026\u2026\u4e0d\u4f1a\u5728\u8fd9\u91cc\u7ed3\u675f\uff01",
            "\u98ce\u90fd\u2026\u2026\u8fd8\u5728\u7b49\u7740\u6211\u4eec\u56de\u53bb\uff01"
        ));
        map.put("ooo", List.of(
            "\u6838\u5fc3\u786c\u5e01\u2026\u2026\u6563\u843d\u4e86\u5417\u2026\u2026\uff01",
            "OOO \u7684\u6b32\u671b\u2026\u2026\u8fd8\u4e0d\u591f\u5417\u2026\u2026\uff01",
            "Ankh \u90a3\u5bb6\u4f19\u2026\u2026\u53c8\u8981\u751f\u6c14\u4e86\u2026\u2026\uff01",
            "\u6211\u60f3\u8981\u7684\u2026\u2026\u4e0d\u662f\u8fd9\u79cd\u7ed3\u5c40\uff01"
        ));
        map.put("fourze", List.of(
            "\u5b87\u5b99\u5f00\u5173\u2026\u2026\u5931\u7075\u4e86\u5417\u2026\u2026\uff01",
            "Fourze \u7684\u53cb\u60c5\u4e4b\u529b\u2026\u2026\u4e0d\u4f1a\u8f93\uff01",
            "\u9752\u6625\u2026\u2026\u624d\u4e0d\u4f1a\u5728\u8fd9\u91cc\u6bd5\u4e1a\uff01",
            "\u8fd8\u8981\u548c\u670b\u53cb\u4e00\u8d77\u2026\u2026\u98de\u5411\u5b87\u5b99\uff01"
        ));
        map.put("wizard", List.of(
            "\u9b54\u6cd5\u2026\u2026\u88ab\u89e3\u9664\u4e86\u5417\u2026\u2026\uff01",
            "Wizard \u7684\u6212\u6307\u2026\u2026\u5728\u6697\u6de1\u2026\u2026\uff01",
            "\u5e0c\u671b\u2026\u2026\u8fd8\u6ca1\u6709\u6d88\u5931\u2026\u2026\uff01",
            "\u6700\u540e\u7684\u9b54\u6cd5\u2026\u2026\u4e0d\u8be5\u662f\u8fd9\u79cd\u7ed3\u5c40\uff01"
        ));
        map.put("gaim", List.of(
            "\u6d77\u59c6\u51a5\u754c\u7684\u679c\u5b9e\u2026\u2026\u5728\u541e\u566c\u6211\u2026\u2026\uff01",
            "\u94e0\u6b66\u7684\u9501\u79cd\u2026\u2026\u5728\u788e\u88c2\u2026\u2026\uff01",
            "\u4e3a\u4e86\u5927\u5bb6\u7684\u672a\u6765\u2026\u2026\u6211\u4e0d\u80fd\u8f93\uff01",
            "\u8fd9\u573a\u6e38\u620f\u2026\u2026\u6211\u8fd8\u6ca1\u6709\u653e\u5f03\uff01"
        ));
        map.put("drive", List.of(
            "Drive \u7684\u5f15\u64ce\u2026\u2026\u7184\u706b\u4e86\u5417\u2026\u2026\uff01",
            "\u8170\u5e26\u5148\u751f\u2026\u2026\u62b1\u6b49\u8ba9\u4f60\u62c5\u5fc3\u4e86\u2026\u2026\uff01",
            "\u6b63\u4e49\u7684\u52a0\u901f\u2026\u2026\u8fd8\u4e0d\u80fd\u505c\u4e0b\uff01",
            "\u6848\u4ef6\u2026\u2026\u8fd8\u6ca1\u6709\u89e3\u51b3\uff01"
        ));
        map.put("exaid", List.of(
            "Continue\u2026\u2026\u5df2\u7ecf\u4e0d\u884c\u4e86\u5417\u2026\u2026\uff01",
            "Ex-Aid \u7684\u6e38\u620f\u2026\u2026\u8981 Game Over \u4e86\u5417\u2026\u2026\uff01",
            "\u533b\u751f\u662f\u4e0d\u4f1a\u653e\u5f03\u60a3\u8005\u7684\uff01",
            "\u8fd9\u79cd\u7ed3\u5c40\u2026\u2026\u6211\u624d\u4e0d\u63a5\u53d7\uff01"
        ));
        map.put("build", List.of(
            "Best Match\u2026\u2026\u88ab\u89e3\u9664\u4e86\u5417\u2026\u2026\uff01",
            "Build \u7684\u74f6\u5b50\u2026\u2026\u5728\u6f0f\u6c14\u2026\u2026\uff01",
            "\u79d1\u5b66\u7684\u529b\u91cf\u2026\u2026\u8fd8\u6ca1\u6709\u5230\u6781\u9650\uff01",
            "\u8fd9\u573a\u5b9e\u9a8c\u2026\u2026\u6211\u8fd8\u6ca1\u6709\u505a\u5b8c\uff01"
        ));
        map.put("zio", List.of(
            "\u5e86\u8d3a\u5427\u2026\u2026\u4e0d\u5bf9\uff0c\u73b0\u5728\u4e0d\u662f\u5e86\u8d3a\u7684\u65f6\u5019\u2026\u2026\uff01",
            "Zi-O \u7684\u8868\u76d8\u2026\u2026\u5728\u7834\u788e\u2026\u2026\uff01",
            "\u738b\u7684\u9053\u8def\u2026\u2026\u4e0d\u4f1a\u5728\u8fd9\u91cc\u7ed3\u675f\uff01",
            "\u672a\u6765\u2026\u2026\u7531\u6211\u6765\u6539\u53d8\uff01"
        ));
        // "zero_one" keeps the underscore form that riderKey returns for both spellings.
        map.put("zero_one", List.of(
            "Zero-One \u7684\u7a0b\u5f0f\u2026\u2026\u88ab\u75c5\u6bd2\u5165\u4fb5\u4e86\u5417\u2026\u2026\uff01",
            "\u98de\u7535\u7684\u793e\u957f\u2026\u2026\u53ef\u4e0d\u4f1a\u8f7b\u6613\u5012\u4e0b\uff01",
            "\u4eba\u7c7b\u7684\u68a6\u60f3\u2026\u2026\u7531\u6211\u6765\u5b88\u62a4\uff01",
            "\u8df3\u8dc3\u2026\u2026\u8fd8\u4e0d\u591f\u9ad8\u5417\u2026\u2026\uff01"
        ));
        map.put("saber", List.of(
            "\u5723\u5251\u2026\u2026\u5728\u60b2\u9e23\u2026\u2026\uff01",
            "Saber \u7684\u6545\u4e8b\u2026\u2026\u4e0d\u4f1a\u5728\u8fd9\u91cc\u65ad\u7ae0\uff01",
            "\u4e66\u9875\u2026\u2026\u8fd8\u6ca1\u6709\u7ffb\u5b8c\uff01",
            "\u4e3a\u4e86\u5b88\u62a4\u4e16\u754c\u2026\u2026\u6211\u4e0d\u80fd\u8f93\uff01"
        ));
        map.put("revice", List.of(
            "Revice \u7684\u7f81\u7eca\u2026\u2026\u5728\u52a8\u6447\u5417\u2026\u2026\uff01",
            "Vice \u90a3\u5bb6\u4f19\u2026\u2026\u8fd9\u6b21\u53ef\u522b\u7b11\u6211\u2026\u2026\uff01",
            "\u4e24\u4e2a\u4eba\u7684\u529b\u91cf\u2026\u2026\u4e0d\u8be5\u6b62\u6b65\u4e8e\u6b64\uff01",
            "\u6076\u9b54\u2026\u2026\u4e5f\u8981\u5b66\u4f1a\u5b88\u62a4\uff01"
        ));
        map.put("geats", List.of(
            "DGP \u7684\u89c2\u4f17\u2026\u2026\u770b\u5230\u6211\u5403\u762a\u4e86\u5417\u2026\u2026\uff01",
            "Geats \u7684\u63a8\u8fdb\u5668\u2026\u2026\u8fc7\u70ed\u4e86\u5417\u2026\u2026\uff01",
            "\u6e38\u620f\u8fd8\u6ca1\u6709\u7ed3\u675f\u2026\u2026\uff01",
            "\u6211\u53ef\u662f\u2026\u2026\u8981\u8d62\u5230\u6700\u540e\u7684\u4eba\uff01"
        ));
        map.put("gotchard", List.of(
            "Chemy \u5361\u7247\u2026\u2026\u98de\u6563\u4e86\u5417\u2026\u2026\uff01",
            "Gotchard \u7684\u5361\u7247\u2026\u2026\u8fd8\u80fd\u518d\u5408\u4f53\uff01",
            "\u7ea6\u5b9a\u2026\u2026\u8fd8\u6ca1\u6709\u5b8c\u6210\uff01",
            "\u6293\u4f4f\u672a\u6765\u2026\u2026\u4e0d\u80fd\u5728\u8fd9\u91cc\u677e\u624b\uff01"
        ));
        map.put("gavv", List.of(
            "Gavv \u7684\u9971\u85cf\u2026\u2026\u788e\u4e86\u5417\u2026\u2026\uff01",
            "\u8fd9\u4efd\u529b\u91cf\u2026\u2026\u662f\u4e3a\u4e86\u5b88\u62a4\u91cd\u8981\u7684\u4eba\uff01",
            "\u5c31\u7b97\u5403\u762a\u2026\u2026\u6211\u4e5f\u4e0d\u4f1a\u653e\u5f03\uff01",
            "\u5473\u9053\u2026\u2026\u8fd8\u4e0d\u591f\u751c\u5417\u2026\u2026\uff01"
        ));
        // The finished map is assigned once to RIDER_LINES during static initialization.
        return map;
    }

    /**
     * Second penalty-line pool with the same key set. randomLine appends it to the first, giving
     * eight candidates per named key and ten for "generic".
     */
    private static Map<String, List<String>> buildRiderExtraLines() {
        Map<String, List<String>> map = new ConcurrentHashMap<>();
        // Four generic extras, drawn whenever riderKey yields "generic".
        map.put("generic", List.of(
            "\u529b\u91cf\u2026\u2026\u6b63\u5728\u6d41\u5931\u2026\u2026\uff01",
            "\u8fd9\u6761\u8170\u5e26\u2026\u2026\u5728\u62d2\u7edd\u6211\u2026\u2026\uff01",
            "\u8eab\u4f53\u2026\u2026\u4e0d\u542c\u4f7f\u5524\u4e86\u2026\u2026\uff01",
            "\u53ef\u6211\u8fd8\u4e0d\u80fd\u2026\u2026\u5c31\u8fd9\u6837\u7ed3\u675f\u2026\u2026\uff01"
        ));
        map.put("kabuto", List.of(
            "Clock Up \u7684\u52a0\u901f\u2026\u2026\u4e5f\u4f1a\u88ab\u6253\u7834\u5417\u2026\u2026\uff01",
            "\u5929\u9053\u603b\u53f8\u2026\u2026\u7edd\u4e0d\u4f1a\u8ba4\u8f93\uff01",
            "\u53d8\u8eab\u2026\u2026\u7adf\u7136\u4f1a\u88ab\u5f3a\u5236\u89e3\u9664\u2026\u2026\uff01",
            "\u5976\u5976\u8bf4\u8fc7\u2026\u2026\u771f\u6b63\u7684\u80dc\u8005\uff0c\u662f\u575a\u6301\u5230\u6700\u540e\u7684\u4eba\uff01"
        ));
        map.put("kuuga", List.of(
            "\u7a7a\u6211\u7684\u529b\u91cf\u2026\u2026\u662f\u4e3a\u4e86\u5b88\u62a4\u7b11\u5bb9\uff01",
            "\u8fd9\u6761\u8170\u5e26\u2026\u2026\u8fd8\u4e0d\u60f3\u505c\u4e0b\u2026\u2026\uff01",
            "\u5c31\u7b97\u5403\u762a\u2026\u2026\u6211\u4e5f\u8981\u7ad9\u8d77\u6765\uff01",
            "\u5927\u5bb6\u7684\u7b11\u5bb9\u2026\u2026\u7531\u6211\u6765\u5b88\u62a4\uff01"
        ));
        map.put("agito", List.of(
            "\u4e9a\u6781\u9640\u2026\u2026\u4e0d\u4f1a\u5c31\u8fd9\u6837\u7184\u706d\uff01",
            "\u89c9\u9192\u7684\u5149\u2026\u2026\u8fd8\u6ca1\u6709\u6d88\u5931\uff01",
            "\u4eba\u7c7b\u2026\u2026\u7531\u6211\u6765\u5b88\u62a4\uff01",
            "\u5c31\u7b97\u5012\u4e0b\u2026\u2026\u4e5f\u8981\u518d\u7ad9\u8d77\u6765\uff01"
        ));
        map.put("faiz", List.of(
            "555\u2026\u2026\u80fd\u91cf\u4e0d\u8db3\u4e86\u5417\u2026\u2026\uff01",
            "\u5de7\u7237\u2026\u2026\u624d\u4e0d\u4f1a\u5728\u8fd9\u91cc\u5012\u4e0b\uff01",
            "\u4e3a\u4e86\u4fdd\u62a4\u68a6\u60f3\u2026\u2026\u6211\u4e0d\u80fd\u8f93\uff01",
            "\u8fd9\u4e2a\u8170\u5e26\u2026\u2026\u8fd8\u5728\u71c3\u70e7\uff01"
        ));
        map.put("decade", List.of(
            "Decade\u2026\u2026\u5361\u7247\u8fd8\u80fd\u518d\u6218\u6597\uff01",
            "\u8fd9\u4e2a\u6b21\u5143\u2026\u2026\u8fd8\u6ca1\u7ed3\u675f\uff01",
            "\u8def\u8fc7\u7684\u9a91\u58eb\u2026\u2026\u53ef\u4e0d\u4f1a\u8f7b\u6613\u9000\u573a\uff01",
            "\u8fde\u63a5\u4e16\u754c\u7684\u529b\u91cf\u2026\u2026\u4e0d\u4f1a\u65ad\uff01"
        ));
        map.put("deno", List.of(
            "\u8001\u5b50\u2026\u2026\u8fd8\u6ca1\u5230\u7ad9\u5462\uff01",
            "\u7535\u8f66\u2026\u2026\u8fd8\u80fd\u7ee7\u7eed\u8dd1\uff01",
            "\u6843\u5854\u7f57\u65af\u2026\u2026\u522b\u7b11\u6211\u554a\uff01",
            "\u8fd9\u6761\u7ebf\u2026\u2026\u7531\u6211\u6765\u5b88\u62a4\uff01"
        ));
        map.put("ryuki", List.of(
            "\u955c\u4e16\u754c\u2026\u2026\u8fd8\u6ca1\u5173\u95ed\uff01",
            "\u9f99\u9a91\u2026\u2026\u8fd8\u80fd\u518d\u6218\uff01",
            "\u6211\u4e0d\u4f1a\u9003\u907f\u6218\u6597\uff01",
            "\u5361\u7247\u2026\u2026\u8fd8\u5728\u53d1\u70eb\uff01"
        ));
        map.put("blade", List.of(
            "\u5c01\u5370\u2026\u2026\u8fd8\u6ca1\u6709\u5b8c\u6210\uff01",
            "\u5251\u5d0e\u2026\u2026\u4e0d\u80fd\u5728\u8fd9\u91cc\u5012\u4e0b\uff01",
            "Undead \u8fd8\u5728\u2026\u2026\u6211\u4e0d\u80fd\u8f93\uff01",
            "\u8fd9\u628a\u5251\u2026\u2026\u8fd8\u80fd\u7ee7\u7eed\u6325\u52a8\uff01"
        ));
        map.put("hibiki", List.of(
            "\u97f3\u51fb\u2026\u2026\u4e0d\u80fd\u505c\uff01",
            "\u54cd\u9b3c\u2026\u2026\u8fd8\u80fd\u518d\u6572\uff01",
            "\u9b3c\u7684\u529b\u91cf\u2026\u2026\u4e0d\u4f1a\u6d88\u5931\uff01",
            "\u5b88\u62a4\u4e4b\u97f3\u2026\u2026\u4e0d\u4f1a\u65ad\u7edd\uff01"
        ));
        map.put("kiva", List.of(
            "Kiva\u2026\u2026\u6708\u591c\u8fd8\u672a\u7ed3\u675f\uff01",
            "\u5fb7\u5170\u57ce\u5821\u2026\u2026\u8fd8\u5728\u7b49\u6211\uff01",
            "\u738b\u7684\u529b\u91cf\u2026\u2026\u4e0d\u4f1a\u5c31\u6b64\u7184\u706d\uff01",
            "\u4e3a\u4e86\u540c\u4f34\u2026\u2026\u6211\u8fd8\u80fd\u6218\u6597\uff01"
        ));
        map.put("w", List.of(
            "W\u2026\u2026\u4e24\u4e2a\u4eba\u7684\u7f81\u7eca\u4e0d\u4f1a\u65ad\uff01",
            "\u83f2\u5229\u666e\u2026\u2026\u6211\u4eec\u8fd8\u80fd\u91cd\u65b0\u8bfb\u53d6\uff01",
            "\u98ce\u90fd\u2026\u2026\u8fd8\u7b49\u7740\u6211\u4eec\u56de\u53bb\uff01",
            "\u4e8c\u5408\u4e00\u2026\u2026\u4e0d\u662f\u8fd9\u4e48\u5bb9\u6613\u5012\u4e0b\u7684\uff01"
        ));
        map.put("ooo", List.of(
            "OOO\u2026\u2026\u6b32\u671b\u8fd8\u6ca1\u6709\u8017\u5c3d\uff01",
            "\u6838\u5fc3\u786c\u5e01\u2026\u2026\u8fd8\u80fd\u518d\u805a\u5408\uff01",
            "Ankh\u2026\u2026\u90a3\u5bb6\u4f19\u80af\u5b9a\u5728\u5632\u7b11\u6211\uff01",
            "\u6211\u60f3\u8981\u7684\u2026\u2026\u4e0d\u662f\u8fd9\u79cd\u7ed3\u5c40\uff01"
        ));
        map.put("fourze", List.of(
            "Fourze\u2026\u2026\u53cb\u60c5\u4e0d\u4f1a\u7184\u706d\uff01",
            "\u5b87\u5b99\u2026\u2026\u8fd8\u5728\u7b49\u6211\uff01",
            "\u9752\u6625\u2026\u2026\u8fd8\u6ca1\u6709\u7ed3\u675f\uff01",
            "\u548c\u670b\u53cb\u4e00\u8d77\u2026\u2026\u5c31\u80fd\u518d\u7ad9\u8d77\u6765\uff01"
        ));
        map.put("wizard", List.of(
            "Wizard\u2026\u2026\u5e0c\u671b\u8fd8\u6ca1\u6d88\u5931\uff01",
            "\u9b54\u6cd5\u2026\u2026\u8fd8\u80fd\u518d\u53d1\u52a8\uff01",
            "\u6700\u540e\u7684\u5e0c\u671b\u2026\u2026\u7531\u6211\u6765\u5b88\u62a4\uff01",
            "\u6212\u6307\u2026\u2026\u8fd8\u5728\u53d1\u5149\uff01"
        ));
        map.put("gaim", List.of(
            "\u94e0\u6b66\u2026\u2026\u9501\u79cd\u8fd8\u80fd\u518d\u5f00\uff01",
            "\u6d77\u59c6\u51a5\u754c\u2026\u2026\u8fd8\u6ca1\u541e\u566c\u6211\uff01",
            "\u4e3a\u4e86\u5927\u5bb6\u7684\u672a\u6765\u2026\u2026\u6211\u4e0d\u80fd\u8f93\uff01",
            "\u8fd9\u573a\u6e38\u620f\u2026\u2026\u6211\u8fd8\u6ca1\u6709\u653e\u5f03\uff01"
        ));
        map.put("drive", List.of(
            "Drive\u2026\u2026\u5f15\u64ce\u8fd8\u80fd\u518d\u542f\u52a8\uff01",
            "\u8170\u5e26\u5148\u751f\u2026\u2026\u62b1\u6b49\u8ba9\u4f60\u62c5\u5fc3\u4e86\uff01",
            "\u6b63\u4e49\u7684\u52a0\u901f\u2026\u2026\u4e0d\u4f1a\u505c\u4e0b\uff01",
            "\u6848\u4ef6\u2026\u2026\u8fd8\u6ca1\u6709\u89e3\u51b3\uff01"
        ));
        map.put("exaid", List.of(
            "Ex-Aid\u2026\u2026\u8fd8\u80fd\u7ee7\u7eed\u6e38\u620f\uff01",
            "\u533b\u751f\u2026\u2026\u4e0d\u4f1a\u653e\u5f03\u60a3\u8005\uff01",
            "Game Over\u2026\u2026\u8fd8\u4e0d\u5c5e\u4e8e\u6211\uff01",
            "\u8fd9\u6761\u547d\u2026\u2026\u8fd8\u8981\u7528\u6765\u62ef\u6551\uff01"
        ));
        map.put("build", List.of(
            "Build\u2026\u2026\u74f6\u5b50\u8fd8\u80fd\u518d\u878d\u5408\uff01",
            "Best Match\u2026\u2026\u4e0d\u4f1a\u5931\u8d25\uff01",
            "\u79d1\u5b66\u7684\u529b\u91cf\u2026\u2026\u8fd8\u6ca1\u5230\u6781\u9650\uff01",
            "\u8fd9\u573a\u5b9e\u9a8c\u2026\u2026\u6211\u8fd8\u6ca1\u505a\u5b8c\uff01"
        ));
        map.put("zio", List.of(
            "Zi-O\u2026\u2026\u738b\u7684\u9053\u8def\u4e0d\u4f1a\u7ed3\u675f\uff01",
            "\u5e86\u8d3a\u5427\u2026\u2026\u73b0\u5728\u8fd8\u4e0d\u662f\u65f6\u5019\uff01",
            "\u672a\u6765\u2026\u2026\u7531\u6211\u6765\u6539\u53d8\uff01",
            "\u8868\u76d8\u2026\u2026\u8fd8\u5728\u8f6c\u52a8\uff01"
        ));
        map.put("zero_one", List.of(
            "Zero-One\u2026\u2026\u7a0b\u5e8f\u8fd8\u80fd\u91cd\u542f\uff01",
            "\u98de\u7535\u7684\u793e\u957f\u2026\u2026\u4e0d\u4f1a\u8f7b\u6613\u5012\u4e0b\uff01",
            "\u4eba\u7c7b\u7684\u68a6\u60f3\u2026\u2026\u7531\u6211\u6765\u5b88\u62a4\uff01",
            "\u8df3\u8dc3\u2026\u2026\u8fd8\u6ca1\u6709\u5230\u6781\u9650\uff01"
        ));
        map.put("saber", List.of(
            "Saber\u2026\u2026\u5723\u5251\u8fd8\u5728\uff01",
            "\u6545\u4e8b\u2026\u2026\u8fd8\u6ca1\u6709\u5199\u5b8c\uff01",
            "\u4e66\u9875\u2026\u2026\u8fd8\u80fd\u7ee7\u7eed\u7ffb\uff01",
            "\u4e3a\u4e86\u5b88\u62a4\u4e16\u754c\u2026\u2026\u6211\u4e0d\u80fd\u8f93\uff01"
        ));
        map.put("revice", List.of(
            "Revice\u2026\u2026\u7f81\u7eca\u4e0d\u4f1a\u65ad\uff01",
            "Vice\u2026\u2026\u90a3\u5bb6\u4f19\u80af\u5b9a\u5728\u7b11\u6211\uff01",
            "\u4e24\u4e2a\u4eba\u7684\u529b\u91cf\u2026\u2026\u8fd8\u80fd\u518d\u8d77\uff01",
            "\u6076\u9b54\u2026\u2026\u4e5f\u8981\u5b66\u4f1a\u5b88\u62a4\uff01"
        ));
        map.put("geats", List.of(
            "Geats\u2026\u2026\u6e38\u620f\u8fd8\u6ca1\u7ed3\u675f\uff01",
            "DGP\u2026\u2026\u89c2\u4f17\u8fd8\u6ca1\u770b\u5230\u6211\u8d62\uff01",
            "\u63a8\u8fdb\u5668\u2026\u2026\u8fd8\u80fd\u518d\u542f\u52a8\uff01",
            "\u6211\u2026\u2026\u4f1a\u8d62\u5230\u6700\u540e\uff01"
        ));
        map.put("gotchard", List.of(
            "Gotchard\u2026\u2026\u5361\u7247\u8fd8\u80fd\u518d\u5408\u4f53\uff01",
            "Chemy\u2026\u2026\u8fd8\u5728\u7b49\u6211\uff01",
            "\u7ea6\u5b9a\u2026\u2026\u8fd8\u6ca1\u6709\u5b8c\u6210\uff01",
            "\u6293\u4f4f\u672a\u6765\u2026\u2026\u4e0d\u80fd\u677e\u624b\uff01"
        ));
        map.put("gavv", List.of(
            "Gavv\u2026\u2026\u9971\u85cf\u8fd8\u6ca1\u788e\u5b8c\uff01",
            "\u8fd9\u4efd\u529b\u91cf\u2026\u2026\u662f\u4e3a\u4e86\u5b88\u62a4\uff01",
            "\u5c31\u7b97\u5403\u762a\u2026\u2026\u6211\u4e5f\u4e0d\u4f1a\u653e\u5f03\uff01",
            "\u5473\u9053\u2026\u2026\u8fd8\u4e0d\u591f\u751c\u2026\u2026\uff01"
        ));
        return map;
    }

    /**
     * Transformation-line pool with the same key set as the penalty pools and four entries per
     * key. It is read only by maybePlayTransformLine.
     */
    private static Map<String, List<String>> buildRiderTransformLines() {
        Map<String, List<String>> map = new ConcurrentHashMap<>();
        // The generic pool is used whenever riderKey yields "generic", including when no belt is
        // in the feet slot at the moment the line is played.
        map.put("generic", List.of(
            "\u53d8\u8eab\uff01", "Henshin\uff01", "\u5047\u9762\u9a91\u58eb\u2026\u2026\u53c2\u4e0a\uff01", "\u8981\u4e0a\u4e86\uff01"
        ));
        map.put("kabuto", List.of(
            "\u53d8\u8eab\uff01", "Henshin\uff01", "\u5929\u9053\u7684\u9009\u62e9\uff0c\u4e0d\u4f1a\u9519\uff01", "Clock Up\u2026\u2026\u5f00\u59cb\uff01"
        ));
        map.put("kuuga", List.of(
            "\u53d8\u8eab\uff01", "\u4e3a\u4e86\u5b88\u62a4\u5927\u5bb6\u7684\u7b11\u5bb9\uff01", "\u7a7a\u6211\u2026\u2026\u89c9\u9192\uff01", "\u8fd9\u6761\u8170\u5e26\uff0c\u4e0e\u6211\u7684\u4fe1\u5ff5\u540c\u5728\uff01"
        ));
        map.put("agito", List.of(
            "\u53d8\u8eab\uff01", "\u89c9\u9192\u5427\uff0c\u4e9a\u6781\u9640\uff01", "\u8fd9\u4efd\u529b\u91cf\uff0c\u7528\u6765\u5b88\u62a4\u4eba\u7c7b\uff01", "\u5149\u2026\u2026\u5728\u6211\u4f53\u5185\u71c3\u70e7\uff01"
        ));
        map.put("faiz", List.of(
            "\u53d8\u8eab\uff01", "555\u2026\u2026Standing By\uff01", "Complete\u2026\u2026\u53d8\u8eab\uff01", "\u4e3a\u4e86\u68a6\u60f3\uff0c\u6211\u4e0d\u4f1a\u8f93\uff01"
        ));
        map.put("decade", List.of(
            "\u53d8\u8eab\uff01", "Kamen Ride\u2026\u2026Decade\uff01",
            "\u8def\u8fc7\u7684\u5047\u9762\u9a91\u58eb\uff0c\u7ed9\u6211\u8bb0\u4f4f\u4e86\uff01", "\u8fde\u63a5\u6240\u6709\u4e16\u754c\u7684\u9a91\u58eb\uff0c\u53c2\u4e0a\uff01"
        ));
        map.put("deno", List.of(
            "\u53d8\u8eab\uff01", "\u8001\u5b50\uff0c\u53c2\u4e0a\uff01", "\u8fd9\u6761\u7ebf\uff0c\u7531\u6211\u5b88\u62a4\uff01", "\u7535\u8f66\u51fa\u53d1\u2014\u2014\uff01"
        ));
        map.put("ryuki", List.of(
            "\u53d8\u8eab\uff01", "\u9f99\u9a91\u2026\u2026\u964d\u4e34\uff01", "\u955c\u4e16\u754c\u7684\u5927\u95e8\uff0c\u6253\u5f00\u4e86\uff01", "\u6218\u6597\uff0c\u5f00\u59cb\uff01"
        ));
        map.put("blade", List.of(
            "\u53d8\u8eab\uff01", "Change\u2026\u2026Blade\uff01", "\u5c01\u5370\u9a91\u58eb\uff0c\u5251\u5d0e\u53c2\u4e0a\uff01", "Turn Up\uff01"
        ));
        map.put("hibiki", List.of(
            "\u53d8\u8eab\uff01", "\u54cd\u9b3c\u2026\u2026\u53c2\u4e0a\uff01", "\u97f3\u51fb\u9053\uff0c\u5f00\u59cb\uff01", "\u6572\u54cd\u5b88\u62a4\u4e4b\u97f3\uff01"
        ));
        map.put("kiva", List.of(
            "\u53d8\u8eab\uff01", "Kiva\u2026\u2026\u89c9\u9192\uff01", "\u6708\u591c\u7684\u738b\u8005\uff0c\u53c2\u4e0a\uff01", "\u5fb7\u5170\u57ce\u5821\uff0c\u542c\u6211\u53f7\u4ee4\uff01"
        ));
        map.put("w", List.of(
            "\u53d8\u8eab\uff01", "W\u2026\u2026\u4e8c\u4eba\u4e00\u4f53\uff01", "\u98ce\u90fd\u7684\u5b88\u62a4\u8005\uff0c\u6765\u4e86\uff01", "\u597d\u4e86\uff0c\u6765\u4eab\u53d7\u4eca\u5929\u7684\u98ce\u5427\uff01"
        ));
        map.put("ooo", List.of(
            "\u53d8\u8eab\uff01", "OOO\u2026\u2026\u53d8\u8eab\uff01", "\u6838\u5fc3\u786c\u5e01\uff0c\u4e0e\u6211\u5171\u9e23\uff01", "\u6b32\u671b\uff0c\u7531\u6211\u6765\u638c\u63a7\uff01"
        ));
        map.put("fourze", List.of(
            "\u53d8\u8eab\uff01", "Fourze\u2026\u2026\u9752\u6625\u53d8\u8eab\uff01", "\u5b87\u5b99\u6765\u4e86\uff01", "\u670b\u53cb\u7684\u529b\u91cf\uff0c\u662f\u65e0\u654c\u7684\uff01"
        ));
        map.put("wizard", List.of(
            "\u53d8\u8eab\uff01", "Wizard\u2026\u2026\u53d8\u8eab\uff01", "\u6700\u540e\u7684\u5e0c\u671b\uff0c\u7531\u6211\u5b88\u62a4\uff01", "\u9b54\u6cd5\uff0c\u5f00\u59cb\u4e86\uff01"
        ));
        map.put("gaim", List.of(
            "\u53d8\u8eab\uff01", "\u94e0\u6b66\u2026\u2026\u53d8\u8eab\uff01", "\u9501\u79cd\uff0c\u5f00\u653e\uff01", "\u8fd9\u573a\u6e38\u620f\uff0c\u6211\u6765\u6539\u5199\uff01"
        ));
        map.put("drive", List.of(
            "\u53d8\u8eab\uff01", "Drive\u2026\u2026\u53d8\u8eab\uff01", "\u5f15\u64ce\u542f\u52a8\uff01", "\u6b63\u4e49\u7684\u52a0\u901f\uff0c\u5f00\u59cb\uff01"
        ));
        map.put("exaid", List.of(
            "\u53d8\u8eab\uff01", "Ex-Aid\u2026\u2026\u53d8\u8eab\uff01", "Game Start\uff01", "\u533b\u751f\uff0c\u5f00\u59cb\u6cbb\u7597\uff01"
        ));
        map.put("build", List.of(
            "\u53d8\u8eab\uff01", "Build\u2026\u2026\u53d8\u8eab\uff01", "Best Match\uff01", "\u5b9e\u9a8c\u5f00\u59cb\uff01"
        ));
        map.put("zio", List.of(
            "\u53d8\u8eab\uff01", "Zi-O\u2026\u2026\u53d8\u8eab\uff01", "\u5e86\u8d3a\u5427\uff01", "\u738b\u8005\u4e4b\u8def\uff0c\u7531\u6b64\u5f00\u59cb\uff01"
        ));
        map.put("zero_one", List.of(
            "\u53d8\u8eab\uff01", "Zero-One\u2026\u2026\u53d8\u8eab\uff01", "\u8df3\u8dc3\uff01", "\u4eba\u7c7b\u7684\u68a6\u60f3\uff0c\u7531\u6211\u5b88\u62a4\uff01"
        ));
        map.put("saber", List.of(
            "\u53d8\u8eab\uff01", "Saber\u2026\u2026\u53d8\u8eab\uff01", "\u5723\u5251\uff0c\u62d4\u5200\uff01", "\u6545\u4e8b\uff0c\u7531\u6b64\u7ffb\u5f00\uff01"
        ));
        map.put("revice", List.of(
            "\u53d8\u8eab\uff01", "Revice\u2026\u2026\u53d8\u8eab\uff01", "\u6211\u548cVice\uff0c\u4e00\u8d77\u4e0a\uff01", "\u7f81\u7eca\u7684\u529b\u91cf\uff0c\u53d8\u8eab\uff01"
        ));
        map.put("geats", List.of(
            "\u53d8\u8eab\uff01", "Geats\u2026\u2026\u53d8\u8eab\uff01", "Ready\u2026\u2026Fight\uff01", "\u6211\u4f1a\u8d62\u5230\u6700\u540e\uff01"
        ));
        map.put("gotchard", List.of(
            "\u53d8\u8eab\uff01", "Gotchard\u2026\u2026\u53d8\u8eab\uff01", "Chemy\uff0c\u4e0e\u6211\u540c\u5728\uff01", "\u6293\u4f4f\u672a\u6765\uff01"
        ));
        map.put("gavv", List.of(
            "\u53d8\u8eab\uff01", "Gavv\u2026\u2026\u53d8\u8eab\uff01", "\u9971\u85cf\uff0c\u5f00\u5403\uff01", "\u8fd9\u4efd\u529b\u91cf\uff0c\u5b88\u62a4\u91cd\u8981\u7684\u4eba\uff01"
        ));
        return map;
    }

    /**
     * Countdown state for one repeating line. After creation, only onServerTick changes ticks and
     * remainingTicks.
     */
    private static final class PendingLine {
        /**
         * Text re-sent unchanged at each interval.
         */
        final String line;
        /**
         * Fixed number of ticks between sends; it is also the amount subtracted from
         * remainingTicks per send.
         */
        final int interval;
        /**
         * Ticks left until the next send. When it reaches zero or below, onServerTick sends the
         * line and resets it to interval.
         */
        int ticks;
        /**
         * Duration still to cover, reduced by interval at each send. The entry is dropped once it
         * reaches zero or below.
         */
        int remainingTicks;

        /**
         * The parameter order puts ticks before interval, the reverse of the field order. showLine
         * passes the same value for both, so the order makes no difference there.
         */
        PendingLine(String line, int ticks, int interval, int remainingTicks) {
            this.line = line;
            this.ticks = ticks;
            this.interval = interval;
            this.remainingTicks = remainingTicks;
        }
    }
}
