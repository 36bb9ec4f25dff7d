/*
 * Holds the mod's settings and its persistent form, weapon and player state in static fields and
 * maps, and reads and writes them as pretty-printed JSON in a generic_henshin folder.
 * settings.json, weapon_mappings.json and broken_weapons.json sit in the global config dir, while
 * remembered_forms.json and form_weapons.json sit under the save given to setWorldDir. Settings
 * are written at once. The four map files share a debounce: saveX sets a dirty flag and a 40-tick
 * timer, onServerTick counts it down, then flushPendingSaves writes, and onServerStopping flushes
 * the rest. Kick mode and last forms stay in memory only.
 */
package com.example.generichenshin.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/** Configuration + persistent player state (kick mode, last form, remembered form menus). */
public final class HenshinConfig {

    /**
     * Static holder only; the private constructor keeps the class from being instantiated.
     */
    private HenshinConfig() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static Path dir() {
        // Resolved on each call rather than cached, so readers and writers see the current FML
        // config directory. settings.json, weapon_mappings.json and broken_weapons.json are always
        // read and written here, never under a world save.
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin");
    }

    /**
     * Set the current world's save directory; world-scoped files (remembered_forms, form_weapons) are
     * read/written here, so they follow the save. null = global fallback.
     */
    public static void setWorldDir(Path save) {
        // Only records the path; nothing is reloaded here, so migrateWorldDataOnce and the
        // world-file loaders have to run after this call to pick up the new save. Dirty world data
        // that has not yet been flushed is written under whichever directory is set when the flush
        // happens.
        worldDir = save;
    }

    /** World data dir (per save); falls back to the global config dir when unavailable. */
    private static Path worldDataDir() {
        // Example: with a save at worlds/demo this yields worlds/demo/generic_henshin. With null
        // it is the same path as dir(), which is why migration finds nothing to move in that case.
        return worldDir != null ? worldDir.resolve("generic_henshin") : dir();
    }

    /**
     * Null until setWorldDir is called with a save; while null, the two world-scoped files use the
     * global config dir.
     */
    private static Path worldDir = null;

    /** One-time migration: move world-data files from the global config dir into the current save. */
    public static synchronized void migrateWorldDataOnce() {
        // Only these two files are per-save; settings, weapon mappings and broken weapons stay in
        // the global dir and are never moved.
        String[] worldFiles = {"remembered_forms.json", "form_weapons.json"};
        try {
            for (String f : worldFiles) {
                Path old = dir().resolve(f);
                Path target = worldDataDir().resolve(f);
                // A target that already exists wins, and the global copy is then left untouched.
                // With no world dir set, old and target are the same path, so this check fails and
                // nothing moves.
                if (Files.exists(old) && !Files.exists(target)) {
                    Files.createDirectories(worldDataDir());
                    // Copy then delete, so a failed copy leaves the original in place. If only the
                    // delete fails, the file exists in both places, and a later run skips it
                    // because the target now exists.
                    Files.copy(old, target);
                    Files.delete(old);
                    com.example.generichenshin.GenericHenshinMod.LOGGER.info("Migrated {} into current world save.", f);
                }
            }
        } catch (java.io.IOException e) {
            // One IOException ends the whole loop, so a file after the failing one is not tried on
            // this call.
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to migrate per-save data: {}", e.toString());
        }
    }

    /** form id -> list of weapon registry ids */
    private static final Map<String, List<String>> weaponMappings = new ConcurrentHashMap<>();
    /** player uuid -> remembered form ids (insertion ordered) */
    private static final Map<String, List<String>> rememberedForms = new ConcurrentHashMap<>();
    /** player uuid -> true = kick mode, false = punch mode */
    private static final Map<UUID, Boolean> kickMode = new ConcurrentHashMap<>();
    /** "uuid|transform" -> last kamenridercraft base form */
    private static final Map<String, String> lastForm = new ConcurrentHashMap<>();
    /** form id -> list of weapon registry ids currently broken; persisted to broken_weapons.json. */
    private static final Map<String, List<String>> brokenWeapons = new ConcurrentHashMap<>();

    /**
     * Set at the start of loadWeaponMappings, before defaults and the file are applied, and never
     * cleared afterwards; mappingsLoaded() reports it.
     */
    private static boolean mappingsLoaded = false;

    // ---- form_weapons.json: three-part "|"-separated key -> Base64 string ----
    private static final Map<String, String> formWeaponB64 = new ConcurrentHashMap<>();

    // ---- settings.json values, loaded by loadSettings() ----
    private static volatile boolean removeFormLockEnabled = true; // clear KRC form lock/timeout effects
    private static volatile boolean penaltyEnabled = true;
    private static volatile int penaltyThreshold = 6;       // health at which the penalty triggers (20 = full)
    /**
     * Uses the same 20-point health scale as penaltyThreshold. Like every setting in this class it
     * is stored exactly as read from the file, with no range check.
     */
    private static volatile int penaltyResetHealth = 6;
    /**
     * Seconds, not ticks, unlike most timing settings here; at 20 ticks per second the default 60
     * s is 1200 ticks.
     */
    private static volatile int penaltyCooldownSeconds = 60;
    /**
     * Default 2; the settings.json note gives 0 as turning the explosion off.
     */
    private static volatile int explosionPower = 2;
    private static volatile int knockbackStrength = 2;
    private static volatile boolean creativeImmune = true;
    private static volatile boolean penaltyLinesEnabled = true;
    private static volatile boolean transformLinesEnabled = true;
    private static volatile int switchCooldownTicks = 40; // anti-spam for player form switch
    private static volatile boolean mobSkillsEnabled = true;    // mob Kamen Rider auto-punch/kick
    private static volatile boolean timeStopSoundEnabled = true; // time-stop skill sound linked with the timeclock
    // Player combat animations while wearing a full KRC armor set with an empty hand.
    private static volatile boolean mightyCombatEnabled = true;
    // When true, KRC rider mobs and mobs already wearing KRC armor keep their armor instead of having it
    // replaced by Mob Champions.
    private static volatile boolean mobChampionArmorProtectEnabled = true;
    /**
     * Ticks; 300 is 15 s at 20 ticks per second.
     */
    private static volatile int mobSkillCooldownTicks = 300;
    /** Extra internal cooldown (ticks) for rider mob skills. */
    private static volatile int mobSkillInternalCooldownTicks = 400;
    private static volatile int penaltyLineChance = 50;     // per-line trigger probability, 0-100
    private static volatile int transformLineChance = 50;   // 0-100
    private static volatile int mobSkillPunchRange = 4;
    private static volatile int mobSkillKickRange = 6;
    private static volatile double mobSkillKickThreshold = 0.5; // 0.5 = target at half health
    /**
     * Ticks between skill checks; the default 10 means twice a second.
     */
    private static volatile int mobSkillCheckInterval = 10;
    /**
     * Ticks; 120 is 6 s.
     */
    private static volatile int mobSkillFallProtectionTicks = 120;
    private static volatile double mobSkillKickJumpHeight = 0.45;
    private static volatile double mobSkillKickForward = 0.7;
    private static volatile double mobSkillPunchJumpHeight = 0.45;
    private static volatile double mobSkillPunchForward = 0.6;
    private static volatile int mobSkillWindupTicks = 15;       // windup duration before the skill (ticks)
    /**
     * Punch windup, shorter than the 15-tick general windup: 5 ticks is a quarter second.
     */
    private static volatile int mobSkillPunchWindupTicks = 5;
    private static volatile double mobSkillKickJumpOverride = 0.98; // kick jump height override
    /**
     * Seconds, not ticks; 20 s is 400 ticks.
     */
    private static volatile int penaltyEquipLockSeconds = 20;
    private static volatile int lineDisplayRedelayTicks = 40;     // extended line re-send interval (with the original 3s, about 5s total)
    private static volatile int removeFormLockClearIntervalTicks = 20; // fallback clear interval for form lock/cooldown effects
    private static volatile boolean hudEnabled = true;          // client: HUD skill icons
    private static volatile int hudTransformCheckInterval = 10; // HUD transform-state refresh fallback interval (client)
    // Client: whether mouse-wheel form switching requires holding Ctrl+V (false = bare wheel also switches).
    private static volatile boolean mouseWheelSwitchRequiresHold = true;
    // Client: show the bottom-left form preview HUD.
    private static volatile boolean switchPreviewHud = true;
    // Client: confirm the switch when Ctrl+V is released (false = switch immediately on scroll).
    private static volatile boolean switchOnKeyRelease = true;
    private static volatile boolean replaceFlyWithGlide = true;
    /**
     * Read independently of its Max partner; loadSettings applies each key on its own and does not
     * compare the pair.
     */
    private static volatile int mightyCombatBaseDamageMin = 3;
    private static volatile int mightyCombatBaseDamageMax = 6;
    private static volatile double mightyCombatAirMultMin = 1.5;
    private static volatile double mightyCombatAirMultMax = 2.0;
    private static volatile double mightyCombatHeavyMultMin = 1.5;
    private static volatile double mightyCombatHeavyMultMax = 2.5;
    // Kabuto bullet time toggle: the Kabuto form punch key F triggers BULLET (needs timeclock);
    // false falls back to the generic rider punch.
    private static volatile boolean kabutoBulletEnabled = true;
    // Kabuto bullet time duration (140 ticks = 7s).
    private static volatile int kabutoBulletDurationTicks = 140;
    // 555 rider kick "∅" symbol duration (20 ticks = 1s).
    private static volatile int faizSymbolDurationTicks = 20;
    private static volatile int faizSymbolParticleCount = 150;  // "∅" symbol particle count
    private static volatile double faizSymbolParticleSize = 1.2; // "∅" symbol particle size
    private static volatile double faizSymbolRadius = 1.0; // 555 kick "∅" symbol radius (blocks)
    // "∅" symbol colour, 0..255 per channel (default #ff2222).
    private static volatile int faizSymbolColorRed = 255;
    /**
     * Together with red 255 and blue 34 this gives #ff2222, since 34 is 0x22.
     */
    private static volatile int faizSymbolColorGreen = 34;
    private static volatile int faizSymbolColorBlue = 34;

    /**
     * Set only after a successful load and rewrite. A failed read returns before the assignment
     * and leaves it false.
     */
    private static boolean settingsLoaded = false;
    // ---- debounced saves: saveX() marks the data dirty; writes are coalesced for 40 ticks (~2s)
    // and flushed on server stopping. ----
    private static int saveDelayTicks = 0;
    /**
     * One dirty flag per debounced file. flushPendingSaves clears each flag after its write is
     * attempted, even when that write only logged an IOException.
     */
    private static boolean weaponMappingsDirty = false;
    private static boolean rememberedFormsDirty = false;
    private static boolean formWeaponsDirty = false;
    private static boolean brokenWeaponsDirty = false;

    /**
     * Load settings.json from config/generic_henshin/. First run creates the file with defaults.
     */
    public static synchronized void loadSettings() {
        // settings.json always sits in the global config dir, never under a world save.
        Path file = dir().resolve("settings.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Untyped map: Gson gives booleans as Boolean, numbers as Double and strings as
                // String, which is why the helpers below test with instanceof instead of casting.
                java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {}.getType();
                // An empty file makes fromJson return null. m then stays null, every field keeps
                // its value, and the rewrite below fills the file with the current values.
                Map<String, Object> m = GSON.fromJson(json, type);
                if (m != null) {
                    // Every key is optional. A missing key, or a value of the wrong JSON type,
                    // keeps the field's current value, so an older file with fewer keys still
                    // loads. Example: "penaltyThreshold": "8" is a string, so it is ignored and 6
                    // stays.
                    removeFormLockEnabled = bool(m.get("removeFormLock"), removeFormLockEnabled);
                    penaltyEnabled = bool(m.get("penaltyEnabled"), penaltyEnabled);
                    penaltyThreshold = intValue(m.get("penaltyThreshold"), penaltyThreshold);
                    penaltyResetHealth = intValue(m.get("penaltyResetHealth"), penaltyResetHealth);
                    penaltyCooldownSeconds = intValue(m.get("penaltyCooldownSeconds"), penaltyCooldownSeconds);
                    explosionPower = intValue(m.get("explosionPower"), explosionPower);
                    knockbackStrength = intValue(m.get("knockbackStrength"), knockbackStrength);
                    creativeImmune = bool(m.get("creativeImmune"), creativeImmune);
                    penaltyLinesEnabled = bool(m.get("penaltyLinesEnabled"), penaltyLinesEnabled);
                    transformLinesEnabled = bool(m.get("transformLinesEnabled"), transformLinesEnabled);
                    switchCooldownTicks = intValue(m.get("switchCooldownTicks"), switchCooldownTicks);
                    mobSkillsEnabled = bool(m.get("mobSkillsEnabled"), mobSkillsEnabled);
                    timeStopSoundEnabled = bool(m.get("timeStopSoundEnabled"), timeStopSoundEnabled);
                    mightyCombatEnabled = bool(m.get("mightyCombatEnabled"), mightyCombatEnabled);
                    mobChampionArmorProtectEnabled = bool(m.get("mobChampionArmorProtectEnabled"), mobChampionArmorProtectEnabled);
                    mobSkillCooldownTicks = intValue(m.get("mobSkillCooldownTicks"), mobSkillCooldownTicks);
                    mobSkillInternalCooldownTicks = intValue(m.get("mobSkillInternalCooldownTicks"), mobSkillInternalCooldownTicks);
                    penaltyLineChance = intValue(m.get("penaltyLineChance"), penaltyLineChance);
                    transformLineChance = intValue(m.get("transformLineChance"), transformLineChance);
                    mobSkillPunchRange = intValue(m.get("mobSkillPunchRange"), mobSkillPunchRange);
                    mobSkillKickRange = intValue(m.get("mobSkillKickRange"), mobSkillKickRange);
                    mobSkillKickThreshold = doubleValue(m.get("mobSkillKickThreshold"), mobSkillKickThreshold);
                    mobSkillCheckInterval = intValue(m.get("mobSkillCheckInterval"), mobSkillCheckInterval);
                    mobSkillFallProtectionTicks = intValue(m.get("mobSkillFallProtectionTicks"), mobSkillFallProtectionTicks);
                    mobSkillKickJumpHeight = doubleValue(m.get("mobSkillKickJumpHeight"), mobSkillKickJumpHeight);
                    mobSkillKickForward = doubleValue(m.get("mobSkillKickForward"), mobSkillKickForward);
                    mobSkillPunchJumpHeight = doubleValue(m.get("mobSkillPunchJumpHeight"), mobSkillPunchJumpHeight);
                    mobSkillPunchForward = doubleValue(m.get("mobSkillPunchForward"), mobSkillPunchForward);
                    mobSkillWindupTicks = intValue(m.get("mobSkillWindupTicks"), mobSkillWindupTicks);
                    mobSkillPunchWindupTicks = intValue(m.get("mobSkillPunchWindupTicks"), mobSkillPunchWindupTicks);
                    mobSkillKickJumpOverride = doubleValue(m.get("mobSkillKickJumpOverride"), mobSkillKickJumpOverride);
                    penaltyEquipLockSeconds = intValue(m.get("penaltyEquipLockSeconds"), penaltyEquipLockSeconds);
                    lineDisplayRedelayTicks = intValue(m.get("lineDisplayRedelayTicks"), lineDisplayRedelayTicks);
                    removeFormLockClearIntervalTicks = intValue(m.get("removeFormLockClearIntervalTicks"), removeFormLockClearIntervalTicks);
                    hudEnabled = bool(m.get("hudEnabled"), hudEnabled);
                    hudTransformCheckInterval = intValue(m.get("hudTransformCheckInterval"), hudTransformCheckInterval);
                    mouseWheelSwitchRequiresHold = bool(m.get("mouseWheelSwitchRequiresHold"), mouseWheelSwitchRequiresHold);
                    switchPreviewHud = bool(m.get("switchPreviewHud"), switchPreviewHud);
                    switchOnKeyRelease = bool(m.get("switchOnKeyRelease"), switchOnKeyRelease);
                    replaceFlyWithGlide = bool(m.get("replaceFlyWithGlide"), replaceFlyWithGlide);
                    mightyCombatBaseDamageMin = intValue(m.get("mightyCombatBaseDamageMin"), mightyCombatBaseDamageMin);
                    mightyCombatBaseDamageMax = intValue(m.get("mightyCombatBaseDamageMax"), mightyCombatBaseDamageMax);
                    mightyCombatAirMultMin = doubleValue(m.get("mightyCombatAirMultMin"), mightyCombatAirMultMin);
                    mightyCombatAirMultMax = doubleValue(m.get("mightyCombatAirMultMax"), mightyCombatAirMultMax);
                    mightyCombatHeavyMultMin = doubleValue(m.get("mightyCombatHeavyMultMin"), mightyCombatHeavyMultMin);
                    mightyCombatHeavyMultMax = doubleValue(m.get("mightyCombatHeavyMultMax"), mightyCombatHeavyMultMax);
                    kabutoBulletEnabled = bool(m.get("kabutoBulletEnabled"), kabutoBulletEnabled);
                    kabutoBulletDurationTicks = intValue(m.get("kabutoBulletDurationTicks"), kabutoBulletDurationTicks);
                    faizSymbolDurationTicks = intValue(m.get("faizSymbolDurationTicks"), faizSymbolDurationTicks);
                    faizSymbolParticleCount = intValue(m.get("faizSymbolParticleCount"), faizSymbolParticleCount);
                    faizSymbolParticleSize = doubleValue(m.get("faizSymbolParticleSize"), faizSymbolParticleSize);
                    faizSymbolRadius = doubleValue(m.get("faizSymbolRadius"), faizSymbolRadius);
                    faizSymbolColorRed = intValue(m.get("faizSymbolColorRed"), faizSymbolColorRed);
                    faizSymbolColorGreen = intValue(m.get("faizSymbolColorGreen"), faizSymbolColorGreen);
                    faizSymbolColorBlue = intValue(m.get("faizSymbolColorBlue"), faizSymbolColorBlue);
                }
            } catch (RuntimeException | java.io.IOException e) { // JsonSyntaxException etc. extend RuntimeException
                // Catching RuntimeException also covers a top-level JSON array or scalar, which
                // Gson cannot read as a map and rejects with an exception.
                com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to load settings.json: {}", e.toString());
                return; // the unreadable file is left as it is, for the user to mend
            }
        } else {
            saveSettings(); // first run only: materialize the default file so it can be edited
        }
        // Runs on every load after a successful read, so the file is rewritten with every current
        // key. A setting missing from an older file appears with its default value, the _comment
        // keys are regenerated, and values that were read back keep their loaded values. A failed
        // read returns above and leaves the file untouched; the in-memory values, the defaults or
        // whatever was set before, stay in effect.
        saveSettings(); // 补齐：自动补上新配置项并重写注释，不影响已有设置
        settingsLoaded = true;
    }

    /** Write settings.json with the current values and a Chinese `_comment` key before each setting. */
    public static synchronized void saveSettings() {
        // Rebuilds the whole file from the in-memory fields each time. Hand edits made since the
        // last load are overwritten by any call, including the one from setRemoveFormLockEnabled.
        try {
            Files.createDirectories(dir());
            Path file = dir().resolve("settings.json");
            // LinkedHashMap keeps insertion order, so Gson writes each _comment_X key directly
            // above its setting X; a HashMap would scatter them.
            LinkedHashMap<String, Object> root = new LinkedHashMap<>();
            // The _comment keys are never read back, because loadSettings only looks up setting
            // names. Users may edit or delete these notes freely; they are regenerated on the next
            // save.
            root.put("_comment", "本文件为 JSON。所有 _comment 开头的键只是中文备注，不影响读取和功能。");
            // ---- removeFormLock ----
            root.put("_comment_removeFormLock", "是否清除 KRC 形态禁止/超时效果：true=清除，false=保留原版");
            // The JSON key removeFormLock differs from the field name removeFormLockEnabled.
            // loadSettings reads the same key, so a rename has to change both places together.
            root.put("removeFormLock", removeFormLockEnabled);
            // ---- penalty ----
            root.put("_comment_penaltyEnabled", "吃瘪系统总开关：true=开启，false=关闭");
            root.put("penaltyEnabled", penaltyEnabled);
            root.put("_comment_penaltyThreshold", "吃瘪触发血量阈值（满血 20，6=3颗心）");
            root.put("penaltyThreshold", penaltyThreshold);
            root.put("_comment_penaltyResetHealth", "吃瘪后恢复到多少血量");
            root.put("penaltyResetHealth", penaltyResetHealth);
            root.put("_comment_penaltyCooldownSeconds", "吃瘪冷却时间（秒）");
            root.put("penaltyCooldownSeconds", penaltyCooldownSeconds);
            root.put("_comment_explosionPower", "吃瘪爆炸强度（0=关闭爆炸）");
            root.put("explosionPower", explosionPower);
            root.put("_comment_knockbackStrength", "吃瘪击退强度（0=关闭击退）");
            root.put("knockbackStrength", knockbackStrength);
            root.put("_comment_creativeImmune", "创造模式是否免疫吃瘪");
            root.put("creativeImmune", creativeImmune);
            root.put("_comment_penaltyLinesEnabled", "吃瘪台词开关");
            root.put("penaltyLinesEnabled", penaltyLinesEnabled);
            root.put("_comment_transformLinesEnabled", "变身台词开关");
            root.put("transformLinesEnabled", transformLinesEnabled);
            root.put("_comment_switchCooldownTicks", "玩家切换形态的连按保护（tick，20 tick=1秒）");
            root.put("switchCooldownTicks", switchCooldownTicks);
            root.put("_comment_mobSkillsEnabled", "怪物骑士自动放拳/踢总开关");
            root.put("mobSkillsEnabled", mobSkillsEnabled);
            root.put("_comment_timeStopSoundEnabled", "时之钟联动时停技能音效开关（开始正放+结束倒放）");
            root.put("timeStopSoundEnabled", timeStopSoundEnabled);
            root.put("_comment_mightyCombatEnabled", "玩家格斗动画开关（穿整套KRC盔甲+空手时播放格斗动画）");
            root.put("mightyCombatEnabled", mightyCombatEnabled);
            root.put("_comment_mobChampionArmorProtectEnabled", "Mob Champions盔甲保护：KRC骑士怪人或已穿KRC盔甲的怪物，不被Mob Champions替换盔甲");
            root.put("mobChampionArmorProtectEnabled", mobChampionArmorProtectEnabled);
            root.put("_comment_mobSkillCooldownTicks", "怪物骑士技能冷却（tick，300=15秒）");
            root.put("mobSkillCooldownTicks", mobSkillCooldownTicks);
            root.put("_comment_mobSkillInternalCooldownTicks", "怪物骑士额外内部冷却（tick，400=20秒）");
            root.put("mobSkillInternalCooldownTicks", mobSkillInternalCooldownTicks);
            root.put("_comment_penaltyLineChance", "吃瘪台词触发概率（0-100）");
            root.put("penaltyLineChance", penaltyLineChance);
            root.put("_comment_transformLineChance", "变身台词触发概率（0-100）");
            root.put("transformLineChance", transformLineChance);
            root.put("_comment_mobSkillPunchRange", "怪物骑士拳触发距离（格）");
            root.put("mobSkillPunchRange", mobSkillPunchRange);
            root.put("_comment_mobSkillKickRange", "怪物骑士踢触发距离（格）");
            root.put("mobSkillKickRange", mobSkillKickRange);
            root.put("_comment_mobSkillKickThreshold", "怪物骑士踢触发血量比例（0.5=目标血量一半）");
            root.put("mobSkillKickThreshold", mobSkillKickThreshold);
            root.put("_comment_mobSkillCheckInterval", "怪物技能触发判定间隔（tick）");
            root.put("mobSkillCheckInterval", mobSkillCheckInterval);
            root.put("_comment_mobSkillFallProtectionTicks", "怪物技能摔落保护时长（tick）");
            root.put("mobSkillFallProtectionTicks", mobSkillFallProtectionTicks);
            root.put("_comment_mobSkillKickJumpHeight", "怪物骑士踢起跳高度");
            root.put("mobSkillKickJumpHeight", mobSkillKickJumpHeight);
            root.put("_comment_mobSkillKickForward", "怪物骑士踢前冲距离");
            root.put("mobSkillKickForward", mobSkillKickForward);
            root.put("_comment_mobSkillPunchJumpHeight", "怪物骑士拳起跳高度");
            root.put("mobSkillPunchJumpHeight", mobSkillPunchJumpHeight);
            root.put("_comment_mobSkillPunchForward", "怪物骑士拳前冲距离");
            root.put("mobSkillPunchForward", mobSkillPunchForward);
            root.put("_comment_mobSkillWindupTicks", "你寿发动前摆动作时长（tick）");
            root.put("mobSkillWindupTicks", mobSkillWindupTicks);
            root.put("_comment_mobSkillPunchWindupTicks", "拳技发动前摆动作时长（tick）");
            root.put("mobSkillPunchWindupTicks", mobSkillPunchWindupTicks);
            root.put("_comment_mobSkillKickJumpOverride", "踢技跳跃高度覆盖值");
            root.put("mobSkillKickJumpOverride", mobSkillKickJumpOverride);
            root.put("_comment_penaltyEquipLockSeconds", "吃瘪后禁止穿甲时长（秒）");
            root.put("penaltyEquipLockSeconds", penaltyEquipLockSeconds);
            root.put("_comment_lineDisplayRedelayTicks", "台词延长显示重发间隔（tick，40=2秒，配合原版3秒共约5秒）");
            root.put("lineDisplayRedelayTicks", lineDisplayRedelayTicks);
            root.put("_comment_removeFormLockClearIntervalTicks", "形态禁止兜底清除间隔（tick）");
            root.put("removeFormLockClearIntervalTicks", removeFormLockClearIntervalTicks);
            root.put("_comment_hudEnabled", "HUD 技能图标总开关");
            root.put("hudEnabled", hudEnabled);
            root.put("_comment_hudTransformCheckInterval", "HUD 变身状态兜底刷新间隔（tick）");
            root.put("hudTransformCheckInterval", hudTransformCheckInterval);
            root.put("_comment_mouseWheelSwitchRequiresHold", "滚轮切换是否需要按住 Ctrl+V（true=按住才可用，false=裸滚轮也可切换）");
            root.put("mouseWheelSwitchRequiresHold", mouseWheelSwitchRequiresHold);
            root.put("_comment_switchPreviewHud", "是否显示左下角形态预览 HUD");
            root.put("switchPreviewHud", switchPreviewHud);
            root.put("_comment_switchOnKeyRelease", "松开 Ctrl+V 后确认切换（true=松开切换，false=滚动立即切换）");
            root.put("switchOnKeyRelease", switchOnKeyRelease);
            root.put("_comment_replaceFlyWithGlide", "飞行替换滑翔 buff 开关：true=飞行效果替换成滑翔，false=保留飞行效果");
            root.put("replaceFlyWithGlide", replaceFlyWithGlide);
            root.put("_comment_mightyCombatBaseDamageMin", "格斗基础伤害下限（无攻击 buff 时随机下限）");
            root.put("mightyCombatBaseDamageMin", mightyCombatBaseDamageMin);
            root.put("_comment_mightyCombatBaseDamageMax", "格斗基础伤害上限（无攻击 buff 时随机上限）");
            root.put("mightyCombatBaseDamageMax", mightyCombatBaseDamageMax);
            root.put("_comment_mightyCombatAirMultMin", "空中跳跃拳伤害倍率下限");
            root.put("mightyCombatAirMultMin", mightyCombatAirMultMin);
            root.put("_comment_mightyCombatAirMultMax", "空中跳跃拳伤害倍率上限");
            root.put("mightyCombatAirMultMax", mightyCombatAirMultMax);
            root.put("_comment_mightyCombatHeavyMultMin", "重击（终击拳/重拳）伤害倍率下限");
            root.put("mightyCombatHeavyMultMin", mightyCombatHeavyMultMin);
            root.put("_comment_mightyCombatHeavyMultMax", "重击（终击拳/重拳）伤害倍率上限");
            root.put("mightyCombatHeavyMultMax", mightyCombatHeavyMultMax);
            root.put("_comment_kabutoBulletEnabled", "甲斗子弹时间总开关：true=开启（甲斗形态拳键 F 触发 BULLET，需装 timeclock），false=关闭回落通用骑士拳");
            root.put("kabutoBulletEnabled", kabutoBulletEnabled);
            root.put("_comment_kabutoBulletDurationTicks", "甲斗子弹时间时长（tick，140=7秒，timeclock 变速到期自动恢复）");
            root.put("kabutoBulletDurationTicks", kabutoBulletDurationTicks);
            root.put("_comment_faizSymbolDurationTicks", "555骑士踢∅符号持续时间（tick，20=1秒）");
            root.put("faizSymbolDurationTicks", faizSymbolDurationTicks);
            root.put("_comment_faizSymbolParticleCount", "555骑士踢∅符号粒子数量");
            root.put("faizSymbolParticleCount", faizSymbolParticleCount);
            root.put("_comment_faizSymbolParticleSize", "555骑士踢∅符号粒子大小");
            root.put("faizSymbolParticleSize", faizSymbolParticleSize);
            root.put("_comment_faizSymbolRadius", "555骑士踢∅符号半径（格）");
            root.put("faizSymbolRadius", faizSymbolRadius);
            root.put("_comment_faizSymbolColorRed", "555骑士踢∅符号颜色-红（0-255）");
            root.put("faizSymbolColorRed", faizSymbolColorRed);
            root.put("_comment_faizSymbolColorGreen", "555骑士踢∅符号颜色-绿（0-255）");
            root.put("faizSymbolColorGreen", faizSymbolColorGreen);
            root.put("_comment_faizSymbolColorBlue", "555骑士踢∅符号颜色-蓝（0-255）");
            root.put("faizSymbolColorBlue", faizSymbolColorBlue);
            // Booleans, ints and doubles become JSON literals, so a round trip through
            // loadSettings gives the same values; ints come back as Double and are narrowed again
            // by intValue.
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Failure is only logged. The in-memory settings stay in effect, and callers are not
            // told.
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to save settings.json: {}", e.toString());
        }
    }

    /** Read a boolean, returning fb when the field is missing or malformed. */
    private static boolean bool(Object o, boolean fb) {
        // Only a real JSON boolean counts: the string "true" or the number 1 falls back to fb.
        return o instanceof Boolean b ? b : fb;
    }

    /**
     * Narrows any Number by truncation toward zero, so 6.9 in the file becomes 6 and -1.5 becomes
     * -1. Values beyond int range saturate at Integer.MAX_VALUE or MIN_VALUE, and a non-number
     * keeps fb.
     */
    private static int intValue(Object o, int fb) {
        return o instanceof Number n ? n.intValue() : fb;
    }

    /**
     * Accepts any JSON number, so 1 written in the file reads as 1.0; a string or boolean keeps
     * fb.
     */
    private static double doubleValue(Object o, double fb) {
        return o instanceof Number n ? n.doubleValue() : fb;
    }

    public static boolean isRemoveFormLockEnabled() {
        return removeFormLockEnabled;
    }

    /**
     * Unlike the map files, this setter writes settings.json immediately and synchronously instead
     * of going through the debounce. It is the one settings setter in this class.
     */
    public static void setRemoveFormLockEnabled(boolean v) {
        removeFormLockEnabled = v;
        saveSettings();
    }

    /**
     * The getters read volatile fields without locking, so they may be called from any thread and
     * see the value from the latest loadSettings or setter.
     */
    public static boolean isPenaltyEnabled() {
        return penaltyEnabled;
    }

    /**
     * Uses the same 0..20 health scale as penaltyResetHealth; the default 6 is three hearts.
     */
    public static int getPenaltyThreshold() {
        return penaltyThreshold;
    }

    public static int getPenaltyResetHealth() {
        return penaltyResetHealth;
    }

    /**
     * Seconds, not ticks.
     */
    public static int getPenaltyCooldownSeconds() {
        return penaltyCooldownSeconds;
    }

    public static int getExplosionPower() {
        return explosionPower;
    }

    public static int getKnockbackStrength() {
        return knockbackStrength;
    }

    public static boolean isCreativeImmune() {
        return creativeImmune;
    }

    public static boolean isPenaltyLinesEnabled() {
        return penaltyLinesEnabled;
    }

    public static boolean isTransformLinesEnabled() {
        return transformLinesEnabled;
    }

    /**
     * Ticks; the default 40 is 2 s.
     */
    public static int getSwitchCooldownTicks() {
        return switchCooldownTicks;
    }

    public static boolean isMobSkillsEnabled() {
        return mobSkillsEnabled;
    }

    /** Whether the timeclock-linked time-stop skill sound is enabled. */
    public static boolean isTimeStopSoundEnabled() {
        return timeStopSoundEnabled;
    }

    /** Whether player combat animations (full KRC armor set + empty hand) are enabled. Defaults to enabled. */
    public static boolean isMightyCombatEnabled() { return mightyCombatEnabled; }

    /** Whether Mob Champions leaves KRC rider mobs and mobs wearing KRC armor with their armor. Default true. */
    public static boolean isMobChampionArmorProtectEnabled() { return mobChampionArmorProtectEnabled; }

    public static int getMobSkillCooldownTicks() {
        return mobSkillCooldownTicks;
    }

    /** Extra internal cooldown (ticks) for rider mob skills. */
    public static int getMobSkillInternalCooldownTicks() {
        return mobSkillInternalCooldownTicks;
    }

    /**
     * Returned as read; not clamped to 0-100.
     */
    public static int getPenaltyLineChance() {
        return penaltyLineChance;
    }

    public static int getTransformLineChance() {
        return transformLineChance;
    }

    public static int getMobSkillPunchRange() {
        return mobSkillPunchRange;
    }

    public static double getMobSkillKickThreshold() {
        return mobSkillKickThreshold;
    }

    public static int getMobSkillCheckInterval() {
        return mobSkillCheckInterval;
    }

    public static int getMobSkillFallProtectionTicks() {
        return mobSkillFallProtectionTicks;
    }

    public static double getMobSkillKickJumpHeight() {
        return mobSkillKickJumpHeight;
    }

    public static double getMobSkillKickForward() {
        return mobSkillKickForward;
    }

    public static double getMobSkillPunchJumpHeight() {
        return mobSkillPunchJumpHeight;
    }

    public static double getMobSkillPunchForward() {
        return mobSkillPunchForward;
    }

    public static int getPenaltyEquipLockSeconds() {
        return penaltyEquipLockSeconds;
    }

    /**
     * Ticks; 40 is 2 s.
     */
    public static int getLineDisplayRedelayTicks() {
        return lineDisplayRedelayTicks;
    }

    public static int getRemoveFormLockClearIntervalTicks() {
        return removeFormLockClearIntervalTicks;
    }

    public static boolean isHudEnabled() {
        return hudEnabled;
    }

    public static int getHudTransformCheckInterval() {
        return hudTransformCheckInterval;
    }

    public static boolean isMouseWheelSwitchRequiresHold() {
        return mouseWheelSwitchRequiresHold;
    }

    public static boolean isSwitchPreviewHud() {
        return switchPreviewHud;
    }

    public static boolean isSwitchOnKeyRelease() {
        return switchOnKeyRelease;
    }

    /**
     * Rebuilds the map from scratch: built-in defaults first, then each valid file entry replaces
     * the default with the same key. Keys present only in the defaults survive even when the file
     * exists, so deleting a key from the file does not remove its default. An empty list in the
     * file is skipped, and the default stays.
     */
    public static synchronized void loadWeaponMappings() {
        // Set before loading, so mappingsLoaded() is true even if reading the file then fails.
        mappingsLoaded = true;
        // Clearing first means a reload reflects only the defaults and the file; in-memory changes
        // not yet flushed by the debounce are discarded.
        weaponMappings.clear();

        // Built-in defaults (entries from the file replace them)
        putDefault("kamenridercraft:kuuga_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:kuuga_rising_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_rising_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_rising_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:rx_core", "kamenridercraft:revolcane");
        putDefault("kamenridercraft:robo_core", "kamenridercraft:vortech_shooter");
        putDefault("kamenridercraft:bio_core", "kamenridercraft:bio_blade");
        putDefault("kamenridercraft:agito_storm", "kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_flame", "kamenridercraft:flame_saber");
        // A comma-separated string gives several weapons: this entry becomes the two-element list
        // flame_saber, storm_halberd, in that order.
        putDefault("kamenridercraft:agito_trinity", "kamenridercraft:flame_saber,kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_shining", "kamenridercraft:shining_caliber");
        putDefault("kamenridercraft:speedshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:wildshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:technicshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:deadheatshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:formulashift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:mighty_action_x_gashat", "kamenridercraft:gashacon_breaker");
        putDefault("kamenridercraft:rising_hopper_progrisekey", "kamenridercraft:progrise_hopper_blade");
        putDefault("kamenridercraft:decade_card", "kamenridercraft:ride_booker");
        putDefault("kamenridercraft:geats_rider_core_id", "kamenridercraft:magnum_shooter_40x");

        // Global config dir, so the mappings are shared by every world.
        Path file = dir().resolve("weapon_mappings.json");
        if (!Files.exists(file)) {
            // With no file, only a dirty flag is set. The file appears after the 40-tick countdown
            // or at server stop, not right away.
            saveWeaponMappings(); // schedules writing the file with current defaults
        } else {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                java.lang.reflect.Type type = new TypeToken<Map<String, List<String>>>() {}.getType();
                // Gson keeps the file's key order here, but weaponMappings is a ConcurrentHashMap,
                // so keys are saved back in the map's own order, not the file's.
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    for (Map.Entry<String, List<String>> en : loaded.entrySet()) {
                        // A null key, a JSON null value or an empty list is skipped, which leaves
                        // any default for that form in place.
                        if (en.getKey() != null && en.getValue() != null && !en.getValue().isEmpty()) {
                            // Copies into a fresh ArrayList, so later edits go to a list this
                            // class owns.
                            weaponMappings.put(en.getKey(), new ArrayList<>(en.getValue()));
                        }
                    }
                }
            } catch (RuntimeException | java.io.IOException e) { // JsonSyntaxException etc. extend RuntimeException
                // On failure the defaults already in the map stay, and the file is not rewritten
                // here; it is replaced by the next flush of the weapon mappings.
                com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to load weapon_mappings.json: {}", e.toString());
            }
        }

        // Broken-weapon tracking lives in its own file.
        loadBrokenWeapons();
    }

    /** Load persisted broken-weapon registry ({@code broken_weapons.json}). */
    public static synchronized void loadBrokenWeapons() {
        // Unlike loadRememberedForms, this always clears first, so a missing or unreadable file
        // leaves no broken weapons at all. The file comes from the global config dir, not the
        // world dir.
        brokenWeapons.clear();
        Path file = dir().resolve("broken_weapons.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                java.lang.reflect.Type type = new TypeToken<Map<String, List<String>>>() {}.getType();
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    for (Map.Entry<String, List<String>> en : loaded.entrySet()) {
                        // The same filter as the weapon mappings: null keys, null lists and empty
                        // lists are dropped.
                        if (en.getKey() != null && en.getValue() != null && !en.getValue().isEmpty()) {
                            brokenWeapons.put(en.getKey(), new ArrayList<>(en.getValue()));
                        }
                    }
                }
            } catch (RuntimeException | java.io.IOException e) {
                com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to load broken_weapons.json: {}", e.toString());
            }
        }
    }

    /** Persist the broken-weapon registry (debounced; flushed on server stop). */
    public static synchronized void saveBrokenWeapons() {
        // Sets the shared countdown back to 40 on every call, so a steady stream of changes keeps
        // postponing the write. Example: calls at tick 0 and tick 30 are written together at about
        // tick 70.
        brokenWeaponsDirty = true;
        saveDelayTicks = 40;
    }

    /**
     * Writes the whole map each time. Only flushPendingSaves calls it, and that method holds the
     * class lock.
     */
    private static synchronized void writeBrokenWeapons() {
        try {
            Files.createDirectories(dir());
            // Serializes the current lists, so every mark or clear between dirtying and flushing
            // goes into this one write.
            Files.writeString(dir().resolve("broken_weapons.json"), GSON.toJson(brokenWeapons), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to save broken_weapons.json: {}", e.toString());
        }
    }

    /** Whether {@code weaponId} is currently marked broken for {@code formId}. */
    public static boolean isWeaponBroken(String formId, String weaponId) {
        // Null ids read as not broken rather than throwing.
        if (formId == null || weaponId == null) return false;
        List<String> l = brokenWeapons.get(formId);
        // A form with no list, or a list without this id, reads as not broken.
        return l != null && l.contains(weaponId);
    }

    public static void markWeaponBroken(String formId, String weaponId) {
        if (formId == null || weaponId == null) return;
        // computeIfAbsent creates the form's list on first use. A repeated mark leaves the list as
        // it is and schedules no save.
        List<String> l = brokenWeapons.computeIfAbsent(formId, k -> new ArrayList<>());
        if (!l.contains(weaponId)) {
            l.add(weaponId);
            saveBrokenWeapons();
        }
    }

    /** Clear the broken flag for {@code weaponId} in {@code formId}. */
    public static void clearWeaponBroken(String formId, String weaponId) {
        if (formId == null || weaponId == null) return;
        List<String> l = brokenWeapons.get(formId);
        if (l != null && l.remove(weaponId)) {
            // An emptied list is removed, so the saved file holds no "form": [] entries; the
            // loader would skip them anyway.
            if (l.isEmpty()) brokenWeapons.remove(formId);
            saveBrokenWeapons();
        }
    }

    /**
     * Splits on commas, trims each piece and drops blanks: " a, ,b " gives [a, b]. A later
     * putDefault for the same form replaces the earlier list.
     */
    private static void putDefault(String form, String weaponsCsv) {
        List<String> list = new ArrayList<>();
        for (String w : weaponsCsv.split(",")) {
            String s = w.trim();
            if (!s.isEmpty()) list.add(s);
        }
        weaponMappings.put(form, list);
    }

    /**
     * Same debounce as the other saves. The timer is shared by all four files, so dirtying one
     * file also delays any other file already waiting to be written.
     */
    public static synchronized void saveWeaponMappings() {
        weaponMappingsDirty = true;
        saveDelayTicks = 40;
    }

    /**
     * Always writes to the global config dir, whatever world is loaded.
     */
    private static synchronized void writeWeaponMappings() {
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("weapon_mappings.json"), GSON.toJson(weaponMappings), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to save weapon_mappings.json: {}", e.toString());
        }
    }

    /**
     * Stays true after the first loadWeaponMappings call; nothing resets it.
     */
    public static boolean mappingsLoaded() {
        return mappingsLoaded;
    }

    /**
     * Returns the live map itself, not a copy. Callers that change it must call
     * saveWeaponMappings, because the map is written only when its dirty flag is set.
     */
    public static Map<String, List<String>> weaponMappings() {
        return weaponMappings;
    }

    /**
     * An empty or null list removes the form's entry, which drops a built-in default only until
     * the next loadWeaponMappings. The saved file then lacks the key, so the default is put back.
     */
    public static void setWeaponMapping(String form, List<String> weapons) {
        if (weapons == null || weapons.isEmpty()) {
            weaponMappings.remove(form);
        } else {
            // Stores a copy, so the caller's list can be reused or changed without touching the
            // mapping.
            weaponMappings.put(form, new ArrayList<>(weapons));
        }
        saveWeaponMappings();
    }

    public static synchronized void loadRememberedForms() {
        // A world without the file starts with none, so no entries carry over from a previous world.
        Path file = worldDataDir().resolve("remembered_forms.json");
        if (!Files.exists(file)) rememberedForms.clear();
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                java.lang.reflect.Type type = new TypeToken<Map<String, List<String>>>() {}.getType();
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                // Cleared only after the file parsed. On an I/O or JSON error the map keeps what
                // it already held.
                if (loaded != null) {
                    rememberedForms.clear();
                    // A JSON null list becomes an empty list, and each list is copied into an
                    // ArrayList that rememberForm can append to.
                    loaded.forEach((u, l) -> rememberedForms.put(u, l == null ? new ArrayList<>() : new ArrayList<>(l)));
                }
            } catch (RuntimeException | java.io.IOException e) { // JsonSyntaxException etc. extend RuntimeException
                com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to load remembered_forms.json: {}", e.toString());
            }
        }
    }

    /**
     * Debounced like the other map files; the write happens when the shared timer runs out or at
     * server stop.
     */
    public static synchronized void saveRememberedForms() {
        rememberedFormsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeRememberedForms() {
        try {
            Files.createDirectories(worldDataDir());
            // Resolves worldDataDir() at write time, so the data goes to whichever save is current
            // when the countdown ends.
            Files.writeString(worldDataDir().resolve("remembered_forms.json"), GSON.toJson(rememberedForms), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to save remembered_forms.json: {}", e.toString());
        }
    }

    // ------------------------------------------------------------------
    // Per-player state
    // ------------------------------------------------------------------

    public static List<String> rememberedForms(java.util.UUID uid) {
        // Creates and stores an empty list for an unseen player without marking the map dirty. The
        // returned list is live, so direct edits reach disk only when a later save writes the
        // whole map.
        return rememberedForms.computeIfAbsent(uid.toString(), k -> new ArrayList<>());
    }

    public static void rememberForm(java.util.UUID uid, String formId) {
        List<String> l = rememberedForms(uid);
        // Duplicates are ignored and schedule no save. New ids are appended, so the list keeps the
        // order in which forms were first remembered.
        if (!l.contains(formId)) {
            l.add(formId);
            saveRememberedForms();
        }
    }

    /** A form_weapons.json key has exactly three '|'-separated parts, the first two non-empty. */
    private static boolean validFormWeaponKey(String k) {
        if (k == null) return false;
        // Example: "a|b|c" gives a=1 and b=3, passes both checks and has no third bar, so it is
        // valid. The third part may be empty, so "a|b|" is valid too.
        int a = k.indexOf('|');
        // a=0 means an empty first part, as in "|b|c"; -1 means there is no bar at all.
        if (a <= 0) return false;
        int b = k.indexOf('|', a + 1);
        // b=-1 (only one bar) or b=a+1 (an empty second part, as in "a||c") is rejected.
        if (b <= a + 1) return false;
        // A fourth part, as in "a|b|c|d", fails here.
        return k.indexOf('|', b + 1) < 0;
    }

    /** Load the key->Base64 entries from the world data dir's form_weapons.json.
     * Best-effort like the other loaders: parse failures are logged, invalid entries skipped. */
    public static synchronized void loadFormWeapons() {
        Path file = worldDataDir().resolve("form_weapons.json");
        // A world without the file starts with none, so no entries carry over from a previous world.
        if (!Files.exists(file)) { formWeaponB64.clear(); return; }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {}.getType();
            // An object or array in place of a string value makes Gson throw. The whole load is
            // then logged and abandoned, with the map unchanged.
            Map<String, String> loaded = GSON.fromJson(json, type);
            if (loaded != null) {
                formWeaponB64.clear();
                loaded.forEach((k, v) -> {
                    // Keys failing validFormWeaponKey and null values are dropped silently; the
                    // next save rewrites the file without them.
                    if (validFormWeaponKey(k) && v != null) formWeaponB64.put(k, v);
                });
            }
        } catch (RuntimeException | java.io.IOException e) { // JsonSyntaxException etc. extend RuntimeException
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to load form_weapons.json: {}", e.toString());
        }
    }

    /** Persist the key->Base64 entries (debounced; flushed on server stop). */
    public static synchronized void saveFormWeapons() {
        // Shares the 40-tick countdown with the other map files.
        formWeaponsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeFormWeapons() {
        try {
            Files.createDirectories(worldDataDir());
            // The map holds only strings, so the file is a flat JSON object of key to Base64 text.
            Files.writeString(worldDataDir().resolve("form_weapons.json"), GSON.toJson(formWeaponB64), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn("Failed to save form_weapons.json: {}", e.toString());
        }
    }

    /** Write all dirty debounced saves right away. */
    public static synchronized void flushPendingSaves() {
        // Each flag is cleared after its write whether or not the write logged an error, so that
        // data is written again only after it is dirtied again.
        if (weaponMappingsDirty) { writeWeaponMappings(); weaponMappingsDirty = false; }
        if (rememberedFormsDirty) { writeRememberedForms(); rememberedFormsDirty = false; }
        if (formWeaponsDirty) { writeFormWeapons(); formWeaponsDirty = false; }
        if (brokenWeaponsDirty) { writeBrokenWeapons(); brokenWeaponsDirty = false; }
        // Resetting the timer stops onServerTick from flushing again until a new save call.
        saveDelayTicks = 0;
    }

    /** Server tick: count down the save timer and write whatever is dirty when it runs out. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // With nothing pending, or no timer running, the tick returns at once, so idle ticks cost
        // a single check.
        if (saveDelayTicks <= 0 || !(weaponMappingsDirty || rememberedFormsDirty || formWeaponsDirty || brokenWeaponsDirty)) return;
        // Pre-decrement: with the timer at 40, the flush runs on the 40th tick after the last save
        // call, about 2 s at 20 ticks per second.
        if (--saveDelayTicks <= 0) flushPendingSaves();
    }

    /** Server stopping: flush pending saves. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // Writes changes made less than 40 ticks before shutdown. Both this and the tick path go
        // through the synchronized flushPendingSaves, so their writes do not interleave.
        flushPendingSaves();
    }

    /** Base64 string stored for this key, or null if none. */
    public static String getFormWeaponB64(String key) { return formWeaponB64.get(key); }

    /**
     * A null key or value makes ConcurrentHashMap throw before any save is scheduled. The key is
     * not checked here, and a key that fails validFormWeaponKey is dropped on the next load.
     */
    public static void setFormWeaponB64(String key, String b64) {
        formWeaponB64.put(key, b64);
        saveFormWeapons();
    }

    public static void removeFormWeaponB64(String key) {
        // Only a key that was present schedules a save.
        if (formWeaponB64.remove(key) != null) saveFormWeapons();
    }

    public static boolean kickMode(java.util.UUID uid) {
        Boolean b = kickMode.get(uid);
        // A player with no entry reads as kick mode. The map lives in memory only, so every player
        // is back in kick mode after a restart.
        return b == null || b; // default kick mode
    }

    public static void setKickMode(java.util.UUID uid, boolean kick) {
        // Memory only; clearPlayer removes the entry.
        kickMode.put(uid, kick);
    }

    public static String lastForm(java.util.UUID uid, String transformForm) {
        // Keyed by player and transform form together, so one player can keep a different base
        // form for each transform form. Returns null when none was recorded.
        return lastForm.get(lastFormKey(uid, transformForm));
    }

    public static void setLastForm(java.util.UUID uid, String transformForm, String baseForm) {
        // A null baseForm makes ConcurrentHashMap throw; a null transformForm just becomes the
        // text "null" in the key.
        lastForm.put(lastFormKey(uid, transformForm), baseForm);
    }

    private static String lastFormKey(java.util.UUID uid, String transformForm) {
        // UUID.toString gives the dashed 36-character form, so for transform form x the key is
        // that text, a bar, then x. clearPlayer relies on this uuid-plus-bar prefix.
        return uid + "|" + transformForm;
    }

    /** Clear all per-player state for this player. */
    public static void clearPlayer(java.util.UUID uid) {
        // With the entry gone, kickMode(uid) reads as kick mode again.
        kickMode.remove(uid);
        String prefix = uid + "|";
        // removeIf on the key-set view removes the entries from the map itself, which drops every
        // last-form entry of this player.
        lastForm.keySet().removeIf(k -> k.startsWith(prefix));
        // Remembered forms stay: the saves write the whole map, so dropping them here would erase
        // them from the file.
    }

    public static int getMobSkillKickRange() {
        return mobSkillKickRange;
    }

    /**
     * Ticks; 15 is 0.75 s.
     */
    public static int getMobSkillWindupTicks() {
        return mobSkillWindupTicks;
    }

    public static int getMobSkillPunchWindupTicks() {
        return mobSkillPunchWindupTicks;
    }

    public static double getMobSkillKickJumpOverride() {
        return mobSkillKickJumpOverride;
    }

    /**
     * The getter name adds Enabled, while the field and settings key are both replaceFlyWithGlide.
     */
    public static boolean isReplaceFlyWithGlideEnabled() {
        return replaceFlyWithGlide;
    }

    /**
     * Returns the raw bound; Min and Max are loaded separately and not compared.
     */
    public static int getMightyCombatBaseDamageMin() {
        return mightyCombatBaseDamageMin;
    }

    public static int getMightyCombatBaseDamageMax() {
        return mightyCombatBaseDamageMax;
    }

    /**
     * A multiplier, not a damage amount; the default range is 1.5 to 2.0.
     */
    public static double getMightyCombatAirMultMin() {
        return mightyCombatAirMultMin;
    }

    public static double getMightyCombatAirMultMax() {
        return mightyCombatAirMultMax;
    }

    public static double getMightyCombatHeavyMultMin() {
        return mightyCombatHeavyMultMin;
    }

    public static double getMightyCombatHeavyMultMax() {
        return mightyCombatHeavyMultMax;
    }

    public static boolean isKabutoBulletEnabled() {
        return kabutoBulletEnabled;
    }

    public static int getKabutoBulletDurationTicks() {
        return kabutoBulletDurationTicks;
    }

    public static int getFaizSymbolDurationTicks() {
        return faizSymbolDurationTicks;
    }

    public static int getFaizSymbolParticleCount() {
        return faizSymbolParticleCount;
    }

    public static double getFaizSymbolParticleSize() {
        return faizSymbolParticleSize;
    }

    public static double getFaizSymbolRadius() {
        return faizSymbolRadius;
    }

    /**
     * Raw channel value as read, not clamped to 0..255. With the defaults, the three colour
     * getters give 255, 34 and 34.
     */
    public static int getFaizSymbolColorRed() {
        return faizSymbolColorRed;
    }

    public static int getFaizSymbolColorGreen() {
        return faizSymbolColorGreen;
    }

    public static int getFaizSymbolColorBlue() {
        return faizSymbolColorBlue;
    }
}
