/*
 * Decides whether a player's worn belt and current form grant a time-stop ability, and runs that
 * ability through TimeclockCompat with an energy cost, a charge count and a lockout.
 * getCurrentStopRider reads the feet-slot item and its form through KrcCompat and maps them to a
 * StopRider. triggerTimeStop spends energy, starts the stop and counts a charge. tick must run for
 * each player every server tick: it spots the moment the pause ends, plays the end sound and
 * starts a LOCK_TICKS lockout once MAX_CHARGES stops are used. Per-player state lives in
 * concurrent maps keyed by UUID, which clear drops.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.effect.TimeStopCooldownEffect;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZioTimeStopService {
	/**
	 * Each constant is a belt/form combination that can stop time; displayName is a UI label and
	 * icon is an item texture from the kamenridercraft namespace.
	 */
	public enum StopRider {

		ZIO_TRINITY("时王三阶", ICON_ZIO_WATCH),
		GRAND_ZIO("崇皇时王", ICON_ZIO_WATCH),
		OHMA_ZIO_FORM("时王逢魔", ICON_ZIO_WATCH),
		OHMA_ZIO_DRIVER("逢魔时王", ICON_ZIO_WATCH),	
		CRONUS("艾克塞德 Cronus", ICON_CRONUS),
		GENM_MUSOU("幻梦无双", ICON_GENM_MUSOU),
		ODIN("假面骑士奥丁", ICON_ODIN),
		SUPER_TATOBA("OOO 超级鹰虎蝗联组", ICON_SUPER_TAKA);
		public final String displayName;
		public final ResourceLocation icon;
		StopRider(String displayName, ResourceLocation icon) { this.displayName = displayName; this.icon = icon; }
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("GenericHenshin/TimeStop");

	/**
	 * ENERGY_COST is taken from the ability meter, and COOLDOWN_TICKS and STOP_DURATION are in
	 * ticks, so a stop lasts 120 ticks.
	 */
	public static final int ENERGY_COST = 100;
	public static final int COOLDOWN_TICKS = 100;
	public static final int STOP_DURATION = 120;

	/**
	 * Holds the tick at which a started stop is due to end (start tick plus STOP_DURATION); tick
	 * removes the entry once that tick has passed.
	 */
	private static final Map<UUID, Integer> END_SOUND_TICK = new ConcurrentHashMap<>();
	/**
	 * Last "belt|form" key logged per player, so debug output is written only when the match input
	 * changes.
	 */
	private static final Map<UUID, String> LAST_LOGGED_FORM = new ConcurrentHashMap<>();

	private static final ResourceLocation ICON_ZIO_WATCH =
			ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/zi_o_ridewatch.png");
	private static final ResourceLocation ICON_CRONUS =
			ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/proto_mighty_action_x_gashat.png");
	private static final ResourceLocation ICON_GENM_MUSOU =
			ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/genm_musou_gashat.png");
	private static final ResourceLocation ICON_ODIN =
			ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/goldphoenix_advent.png");
	private static final ResourceLocation ICON_SUPER_TAKA =
			ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/super_taka_medal.png");

	/**
	 * Marks players who started the current stop; it lets only the starter play the end sound and
	 * is removed by tick once time is no longer paused.
	 */
	private static final java.util.Set<UUID> SHADER_SENT = ConcurrentHashMap.newKeySet();

	/**
	 * Once MAX_CHARGES stops have been used, the end of the last one starts a lockout of
	 * LOCK_TICKS ticks.
	 */
	public static final int MAX_CHARGES = 2;
	public static final int LOCK_TICKS = 400;

	/**
	 * STOPS_USED counts stops started since the last reset, and STOP_LOCK_UNTIL holds the player
	 * tickCount at which the lockout ends.
	 */
	private static final Map<UUID, Integer> STOPS_USED = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> STOP_LOCK_UNTIL = new ConcurrentHashMap<>();

	/**
	 * Pause state seen on the previous tick per player, used to detect the paused-to-running edge.
	 */
	private static final Map<UUID, Boolean> WAS_PAUSED = new ConcurrentHashMap<>();

	/**
	 * Filled lazily by resolveCooldownEffect once the deferred effect can be read; volatile so
	 * every thread sees the cached holder.
	 */
	private static volatile Holder<MobEffect> COOLDOWN_EFFECT = null;
	private static volatile DeferredRegister<MobEffect> cooldownRegistry = null;
	private static volatile DeferredHolder<MobEffect, MobEffect> CD_EFFECT_SUPPLIER = null;

	/**
	 * Makes sure the successful-resolution message is logged once.
	 */
	private static volatile boolean cooldownResolveLogged = false;

	private ZioTimeStopService() {}

	/**
	 * True when the worn gear matches a rider, whether or not time is actually paused right now.
	 */
	public static boolean isTimeStopActive(Player player) { return getCurrentStopRider(player) != null; }

	/**
	 * Returns null for a missing or empty feet item, or one outside the kamenridercraft namespace.
	 */
	public static StopRider getCurrentStopRider(Player player) {
		if (player == null) return null;
		ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
		if (belt == null || belt.isEmpty()) return null;

		String beltId = getBeltId(belt);
		if (beltId == null) return null;

		// A Decade belt can take other riders' forms, so only the form decides; other belts must
		// match both belt id and form.
		if (isDecadeBelt(belt)) {
			String form = currentFormId(player, belt);
			StopRider r = matchByForm(form);
			debugLogMatch(player, beltId, form, r);
			return r;
		}

		String form = currentFormId(player, belt);
		StopRider r = matchByBeltAndForm(beltId, form);
		debugLogMatch(player, beltId, form, r);
		return r;
	}

	public static ResourceLocation getSkillIcon(Player player) {
		StopRider r = getCurrentStopRider(player);
		return r == null ? null : r.icon;
	}

	private static void debugLogMatch(Player player, String beltId, String form, StopRider r) {
		if (!LOGGER.isDebugEnabled()) return;
		String key = beltId + "|" + form;
		String prev = LAST_LOGGED_FORM.put(player.getUUID(), key);
		if (!key.equals(prev)) LOGGER.debug("[TimeStop] belt={} form={} -> {}", beltId, form, r);
	}

	/**
	 * Matching uses substrings in a fixed order, so the first hit wins; with a null form, lower is
	 * "" and only the form-independent belt checks can match.
	 */
	private static StopRider matchByBeltAndForm(String belt, String form) {
		String lower = form == null ? "" : form.toLowerCase();

		// This belt and v_buckle_odin grant the ability in any form.
		if (belt.contains("ohma_zi_o_driver")) return StopRider.OHMA_ZIO_DRIVER;

		if (belt.contains("ziku_driver_zi_o")) {
			if (lower.contains("zi_o_trinity")) return StopRider.ZIO_TRINITY;
			if (lower.contains("grand_zi_o")) return StopRider.GRAND_ZIO;
			if (lower.contains("ohma_zi_o_ridewatch")) return StopRider.OHMA_ZIO_FORM;
		}

		if (belt.contains("gamer_driver_genmu")) {
			if (lower.contains("chronicle_gashat")) return StopRider.CRONUS;
			if (lower.contains("genm_musou_gashat")) return StopRider.GENM_MUSOU;
		}

		if (belt.contains("gashacon_bugvisor_ii_chronos") && lower.contains("chronicle_gashat")) return StopRider.CRONUS;

		if (belt.contains("v_buckle_odin")) return StopRider.ODIN;

		if (belt.contains("ooodriver") && lower.contains("super_taka")) return StopRider.SUPER_TATOBA;

		return null;
	}

	/**
	 * Used for Decade belts; a null or empty form matches nothing.
	 */
	private static StopRider matchByForm(String form) {
		if (form == null || form.isEmpty()) return null;
		String lower = form.toLowerCase();

		if (lower.contains("zi_o_trinity")) return StopRider.ZIO_TRINITY;
		if (lower.contains("grand_zi_o")) return StopRider.GRAND_ZIO;
		if (lower.contains("ohma_zi_o_ridewatch")) return StopRider.OHMA_ZIO_FORM;
		if (lower.contains("ohma_zi_o_driver")) return StopRider.OHMA_ZIO_DRIVER;
		if (lower.contains("chronicle_gashat")) return StopRider.CRONUS;
		if (lower.contains("genm_musou_gashat")) return StopRider.GENM_MUSOU;
		// The plain "odin" test matches any form id containing that substring.
		if (lower.contains("v_buckle_odin") || lower.contains("odin")) return StopRider.ODIN;
		if (lower.contains("super_taka")) return StopRider.SUPER_TATOBA;
		return null;
	}

	/**
	 * Returns only the registry path, for example "ooodriver", and null for items of any other
	 * namespace or on any error.
	 */
	private static String getBeltId(ItemStack belt) {
		try { ResourceLocation rl = BuiltInRegistries.ITEM.getKey(belt.getItem());
			if (rl == null || !"kamenridercraft".equals(rl.getNamespace())) return null;
			return rl.getPath();
		} catch (Throwable ignored) { return null; }
	}

	/**
	 * True when KrcCompat reports a rider name containing "decade" in any letter case; errors give
	 * false.
	 */
	public static boolean isDecadeBelt(ItemStack belt) {
		if (belt == null || belt.isEmpty()) return false;
		try { String rider = KrcCompat.getRiderName(belt.getItem());
			return rider != null && rider.toLowerCase().contains("decade");
		} catch (Throwable ignored) { return false; }
	}

	/**
	 * Looks up the active form in three steps: a slotted form item that is not one of the belt's
	 * base forms, then the form saved for this player and belt serial in HenshinConfig, then the
	 * first base form.
	 */
	public static String currentFormId(Player player, ItemStack belt) {
		try {
			if (belt == null || belt.isEmpty() || !KrcCompat.ensureInit()) return null;
			List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
			// Only slots 0 to 5 are checked, and a failure in one slot is skipped so the others
			// are still read.
			for (int i = 0; i < 6; i++) {
				try {
					String form = KrcCompat.getFormItemId(belt, i);
					if (form != null && !form.isEmpty() && !baseForms.contains(form)) return form;
				} catch (Throwable ignored) {}
			}
			String serial = KrcCompat.ensureBeltSerial(belt);
			String persisted = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
			if (persisted != null && !persisted.isEmpty()) return persisted;
			return baseForms.isEmpty() ? null : baseForms.get(0);
		} catch (Throwable ignored) { return null; }
	}

	/**
	 * Returns false when no eligible rider, no transformation, a running ability cooldown or an
	 * error; returns true when the press was handled, even if no stop started because time is
	 * already paused, a lockout is running, charges are spent or energy is short.
	 */
	public static boolean triggerTimeStop(ServerPlayer player) {
		try {
			StopRider rider = getCurrentStopRider(player);
			if (rider == null) return false;
			if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;
			
			// A stop already running on this level, from this player or another, blocks a new one.
			if (TimeclockCompat.isTimePaused(player.level())) return true;
			Long gate = STOP_LOCK_UNTIL.get(player.getUUID());
			if (gate != null && player.tickCount < gate) return true;   // lock period
			// An expired lock is cleared here as well as in tick, and the charge count restarts at
			// 0.
			if (gate != null) { STOP_LOCK_UNTIL.remove(player.getUUID()); STOPS_USED.put(player.getUUID(), 0); }
			int used = STOPS_USED.getOrDefault(player.getUUID(), 0);
			if (used >= ZioTimeStopService.MAX_CHARGES) return true;
			// A charge is counted only when a stop really starts (below), so a press that fails the
			// cooldown or energy check uses none of the MAX_CHARGES.
			if (KrcCompat.getAbilityCooldown(player) > 0) return false;

			// The Ohma Zi-O driver and creative players pay no energy; otherwise a meter of 250
			// drops to 150, while a meter of 80 makes the call return true without starting a
			// stop.
			boolean costApplies = (rider != StopRider.OHMA_ZIO_DRIVER);
			double current = 0.0;
			if (costApplies && !player.isCreative()) {
				current = KrcCompat.getAbilityMeter(player);
				if (current < ENERGY_COST) return true;
				setAbilityMeter(player, current - ENERGY_COST);
			}
			// The cooldown is set before the start attempt; if startTimeStop fails it stays at
			// COOLDOWN_TICKS.
			KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

			boolean setOk = TimeclockCompat.startTimeStop(player.level(), player, STOP_DURATION, true);
			// Only a successful start counts a charge, clears the cooldown so the second charge
			// can be used at once, and records the starter in SHADER_SENT.
			if (setOk) {
				STOPS_USED.put(player.getUUID(), used + 1);
				KrcCompat.setAbilityCooldown(player, 0);
				boolean shaderSent = TimeclockCompat.sendDesaturateShaderStart(player.level());
				SHADER_SENT.add(player.getUUID());
				if (HenshinConfig.isTimeStopSoundEnabled()) playAddonSound(player, "the_world_time_stop");
				END_SOUND_TICK.put(player.getUUID(), player.tickCount + STOP_DURATION);
				LOGGER.info("[TimeStop] shader desaturate payload sent={} for {}", shaderSent, player.getName().getString());
			}
			// The cost field shows the meter reading before the deduction when the cost applies,
			// otherwise the text "creative".
			LOGGER.info("[TimeStop] triggered: rider={} cost={} pausedNow={} whitelistApi={}",
					rider, costApplies ? current : "creative", TimeclockCompat.isTimePaused(player.level()),
					TimeclockCompat.canManageWhitelist());
			return true;
		} catch (Throwable t) { LOGGER.error("[TimeStop] triggerTimeStop error", t); return false; }
	}

	/** @deprecated always returns false; use {@link #triggerTimeStop(ServerPlayer)}. */
	@Deprecated
	public static boolean tryTimeStop(ServerPlayer player) { return false; }

	/**
	 * Relies on WAS_PAUSED from the previous call, so a player's state is only tracked from the
	 * first tick on which this runs for them.
	 */
	public static void tick(ServerPlayer player) {
		UUID id = player.getUUID();
		boolean paused = TimeclockCompat.isTimePaused(player.level());
		Boolean prev = WAS_PAUSED.get(id);
		// Fires once, on the first tick where the level was paused last tick and is not now.
		if (prev != null && prev && !paused) {
			// Every player on the level sees this end edge; only the one who started the stop (still in
			// SHADER_SENT until this tick) plays the end sound, so it plays once.
			if (HenshinConfig.isTimeStopSoundEnabled() && SHADER_SENT.contains(id)) playAddonSound(player, "the_world_time_stop_reverse");
			// Takes the player back off the timeclock whitelist on this level now that the stop is
			// over.
			TimeclockCompat.setWhitelisted(player.level(), player, false);
			LOGGER.info("[TimeStop] ended for {}", player.getName().getString());
			int used = STOPS_USED.getOrDefault(id, 0);
			// Example: the second stop ends at tickCount 1000, so the lock holds until 1400 and a
			// 400-tick cooldown effect shows the wait.
			if (used >= ZioTimeStopService.MAX_CHARGES) {
				STOP_LOCK_UNTIL.put(id, player.tickCount + (long) LOCK_TICKS);
				STOPS_USED.put(id, 0);
				applyCooldownEffect(player, ZioTimeStopService.LOCK_TICKS);
				LOGGER.info("[TimeStop] {} 连续 {} 次用满，进入 {} tick 冷却（从结束时刻起算）",
						player.getName().getString(), ZioTimeStopService.MAX_CHARGES, ZioTimeStopService.LOCK_TICKS);
			}
		}
		// Written only when the value changes, so the map is not rewritten on each tick.
		if (prev == null || prev != paused) WAS_PAUSED.put(id, paused);

		Integer end = END_SOUND_TICK.get(id);
		if (end != null && player.tickCount >= end) END_SOUND_TICK.remove(id);
		Long gate = STOP_LOCK_UNTIL.get(id);
		if (gate != null && player.tickCount >= gate) {
			STOP_LOCK_UNTIL.remove(id);
			LOGGER.info("[TimeStop] {} 冷却结束，连续次数恢复满 {} 次",
					player.getName().getString(), ZioTimeStopService.MAX_CHARGES);
		}
		// Runs after the end-edge check so the sound test above still sees the starter's mark.
		if (SHADER_SENT.contains(id) && !TimeclockCompat.isTimePaused(player.level())) SHADER_SENT.remove(id);
	}

	/**
	 * Drops every piece of per-player state, including charges and any lockout, so the next use
	 * starts fresh; null is ignored.
	 */
	public static void clear(UUID id) {
		if (id == null) return;
		END_SOUND_TICK.remove(id);
		LAST_LOGGED_FORM.remove(id);
		SHADER_SENT.remove(id);
		STOPS_USED.remove(id);
		STOP_LOCK_UNTIL.remove(id);
		WAS_PAUSED.remove(id);
	}

	/**
	 * A second call does nothing while a registry is hooked; on failure the registry is reset to
	 * null so a later call can try again.
	 */
	public static void registerCooldownEffect(IEventBus modBus) {
		if (cooldownRegistry != null) return;
		try {
			cooldownRegistry = DeferredRegister.create(Registries.MOB_EFFECT, "generic_henshin");
			CD_EFFECT_SUPPLIER = cooldownRegistry.register("timestop_cooldown", TimeStopCooldownEffect::new);
			// This listener only logs whether timestop_cooldown shows up when mob effects are
			// registered; it changes no state.
			modBus.addListener(RegisterEvent.class, event -> {
				boolean isEffectReg = event.getRegistryKey().equals(Registries.MOB_EFFECT);
				boolean has = isEffectReg && event.getRegistry()
						.containsKey(ResourceLocation.fromNamespaceAndPath("generic_henshin", "timestop_cooldown"));
				LOGGER.info("[TimeStop] RegisterEvent fired: MOB_EFFECT={} timestop_cooldown present={}", isEffectReg, has);
			});
			cooldownRegistry.register(modBus);
			LOGGER.info("[TimeStop] cooldown effect registry hooked (timestop_cooldown)");
		} catch (Throwable t) {
			LOGGER.warn("[TimeStop] cooldown effect registry hook failed: {}", t.toString());
			cooldownRegistry = null;
		}
	}

	/**
	 * Adds the effect at amplifier 0, not ambient, with particles and icon shown; it is skipped
	 * with a warning if the effect cannot be resolved yet.
	 */
	public static void applyCooldownEffect(ServerPlayer player, int duration) {
		try {
			Holder<MobEffect> effect = resolveCooldownEffect();
			if (effect == null) {
				LOGGER.warn("[TimeStop] cooldown effect unavailable, skip icon (registryHooked={}, supplier={})",
						cooldownRegistry != null ? 1 : 0, CD_EFFECT_SUPPLIER != null ? 1 : 0);
				return;
			}
			player.addEffect(new MobEffectInstance(effect, duration, 0, false, true, true));
		} catch (Throwable t) {
			LOGGER.warn("[TimeStop] cooldown effect apply failed: {}", t.toString());
		}
	}

	/**
	 * Caches the deferred holder once its value can be read; before registration completes,
	 * value() throws or is null, so the next call tries again.
	 */
	private static Holder<MobEffect> resolveCooldownEffect() {
		if (COOLDOWN_EFFECT != null) return COOLDOWN_EFFECT;
		if (CD_EFFECT_SUPPLIER == null) return null;
		try {
			MobEffect impl = CD_EFFECT_SUPPLIER.value();
			if (impl != null) {
				COOLDOWN_EFFECT = CD_EFFECT_SUPPLIER;
				if (!cooldownResolveLogged) {
					cooldownResolveLogged = true;
					LOGGER.info("[TimeStop] cooldown effect resolved ok: generic_henshin:timestop_cooldown");
				}
			}
		} catch (Throwable ignored) { COOLDOWN_EFFECT = null; }
		return COOLDOWN_EFFECT;
	}

	/**
	 * A null player argument means nearby clients, the player included, hear the sound; the sound
	 * event is built from the generic_henshin namespace on each call.
	 */
	private static void playAddonSound(ServerPlayer player, String path) {
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("generic_henshin", path)),
				net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/**
	 * Overwrites the meter attribute's base value; entities without the attribute are left
	 * unchanged.
	 */
	private static void setAbilityMeter(LivingEntity entity, double amount) {
		var inst = entity.getAttribute(KrcCompat.getAbilityMeterAttribute());
		if (inst != null) inst.setBaseValue(amount);
	}
}
