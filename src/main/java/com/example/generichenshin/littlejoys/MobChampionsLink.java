/*
 * Links this mod's monsters and armor to an optional champion mod, reaching it only through
 * reflection and its TOML config file. init checks for the champion data class and, only when it
 * is found, registers a setup listener and an entity-join listener. Setup resolves the belt and
 * armor-set IDs against the item registry into shared lists, rewrites the champion config's text,
 * asks the loaded config to drop its caches, and fills a whitelist set from the file. The join
 * listener later reads those lists and that set, so setup must finish before belts can be handed
 * out. onLivingDrops uses the same rank lookup to add rare loot on death.
 */
package com.example.generichenshin.littlejoys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mob Champions 联动。
 *
 * 分两步：
 *   1. FMLCommonSetupEvent：直接读写 mobchampions-common.toml，把 KRC
 *      冠军候选 ID 写入 championWhitelist。
 *   2. EntityJoinLevelEvent（LOWEST）：Mob 加入世界时，若为冠军则直接
 *      写入装备到对应槽位。
 *
 * toml 修改后，通过 ConfigHandler.COMMON 字段反射拿到 Common 实例，再
 * 反射调用各配置项的 clearCache()。
 */
public final class MobChampionsLink {

    private static final Logger LOGGER = LogManager.getLogger("GH-LJ-MC");

    /**
     * Fully qualified names looked up by reflection, so this class loads without the champion mod
     * present; the $ form names the nested Common class as Class.forName expects.
     */
    private static final String MC_ATTACHMENT = "mobchampions.attachments.MobChampionDataAttachment";
    private static final String MC_CONFIG = "mobchampions.config.ConfigHandler";
    private static final String MC_CONFIG_COMMON = "mobchampions.config.ConfigHandler$Common";

    /** 持久化标记：Mob 是否已被本模组处理过装备。 */
    private static final String EQUIPPED_TAG = "gh_lj_mc_equipped";
    /** 持久化标记：冠军是否同时被赠予了一整套（鞋+头+胸+腿四件） */
    public static final String FULL_SET_TAG = "gh_lj_krc_full_set";

    /** KRC 冠军候选 ID。 */
    private static final String[] KRC_MOBS = {
            "kamenridercraft:anguis_masculus",
            "kamenridercraft:another_agito",
            "kamenridercraft:apollogeist",
            "kamenridercraft:bakeneko",
            "kamenridercraft:claydoll_dopant",
            "kamenridercraft:dark_ghost",
            "kamenridercraft:dark_necrom",
            "kamenridercraft:decade_violent",
            "kamenridercraft:destron_combatman",
            "kamenridercraft:el_of_the_water",
            "kamenridercraft:foundation_x_masquerade",
            "kamenridercraft:gamel_mob",
            "kamenridercraft:gamma_commandos",
            "kamenridercraft:gremlin_phantom",
            "kamenridercraft:kabuki",
            "kamenridercraft:kazari_mob",
            "kamenridercraft:kyoryu_greeed_mob",
            "kamenridercraft:mage_footsoldier",
            "kamenridercraft:masquerade",
            "kamenridercraft:medusa_phantom",
            "kamenridercraft:mezool_mob",
            "kamenridercraft:mirror_rider",
            "kamenridercraft:moose_fangire",
            "kamenridercraft:n_daguva_zeba",
            "kamenridercraft:n_daguza_zeba",
            "kamenridercraft:nazca_dopant",
            "kamenridercraft:necrom",
            "kamenridercraft:odin",
            "kamenridercraft:pantheras_luteus",
            "kamenridercraft:phoenix_phantom",
            "kamenridercraft:riotrooper",
            "kamenridercraft:shocker_combatman",
            "kamenridercraft:shocker_greeed_mob",
            "kamenridercraft:smilodon_dopant",
            "kamenridercraft:terror_dopant",
            "kamenridercraft:uva_mob",
            "kamenridercraft:weather_dopant",
            "kamenridercraft:wiseman",
            "kamenridercraft:yummy_mob",
            "kamenridercraft:zu_gumun_ba",
    };

    /** 主流 belt 缓存 */
    private static final String[] POPULAR_BELTS = {
            "arcle",
            "alter_ring",
            "v_buckle_ryuki",
            "faiz_driver",
            "blay_buckle",
            "hibikidriver_belt",
            "kabuto_zecter",
            "den_o_belt",
            "kivadriver",
            "decadriver",
            "wdriver",
            "ooodriver",
            "fourze_driver",
            "wizardriver",
            "sengoku_driver_gaim",
            "drivedriver",
            "ghost_driver",
            "gamer_driver_ex_aid",
            "build_driver",
            "ziku_driver_zi_o",
            "hiden_zero_one_driver",
            "seiken_swordriver_saber",
            "revice_driver",
            "desire_driver_geats",
            "gotchardriver",
            "alchemisdriver",
    };

    /** 主流完整套装（belt + head + torso + legs）ID。 */
    private static final String[][] POPULAR_SETS = {
            {"arcle", "kuugahead", "kuugatroso", "kuugalegs"},
            {"alter_ring", "agitohead", "agitotroso", "agitolegs"},
            {"v_buckle_ryuki", "ryukihead", "ryukitroso", "ryukilegs"},
            {"faiz_driver", "faizhead", "faiztroso", "faizlegs"},
            {"blay_buckle", "bladehead", "bladetroso", "bladelegs"},
            {"hibikidriver_belt", "hibikihead", "hibikitroso", "hibikilegs"},
            {"den_o_belt", "den_ohead", "den_otroso", "den_olegs"},
            {"kabuto_zecter", "kabutohead", "kabutotroso", "kabutolegs"},
            {"kivadriver", "kivahead", "kivatroso", "kivalegs"},
            {"wdriver", "whead", "wtroso", "wlegs"},
            {"decadriver", "decadehead", "decadetroso", "decadelegs"},
            {"ooodriver", "ooohead", "oootroso", "ooolegs"},
            {"fourze_driver", "fourze_head", "fourze_troso", "fourze_legs"},
            {"wizardriver", "wizard_head", "wizard_troso", "wizard_legs"},
            {"sengoku_driver_gaim", "gaimhead", "gaimtroso", "gaimlegs"},
            {"drivedriver", "drive_head", "drive_troso", "drive_legs"},
            {"ghost_driver", "ghost_head", "ghost_troso", "ghost_legs"},
            {"gamer_driver_ex_aid", "ex_aidhead", "ex_aidtroso", "ex_aidlegs"},
            {"build_driver", "buildhead", "buildtroso", "buildlegs"},
            {"ziku_driver_zi_o", "zi_o_head", "zi_o_troso", "zi_o_legs"},
    };

    /** 冠军稀有掉落池（随机选一组，再从组内随机取物品）。 */
    private static final String[][] RARE_DROPS = {
            {"kuuga_ultimate", "kuuga_rising_ultimate", "kuuga_super_rising_ultimate", "n_daguva_zeba_ultimate"},
            {"agito_shining", "agito_burning", "agito_miracle", "exceed_gills"},
            {"xtreme_memory", "cyclone_cyclone_memory", "joker_joker_memory", "prism_memory"},
            {"k_touch", "decade_complete_card", "decade_violent_emotion_card", "complete_card_decade_21"},
            {"tajaspinner", "purple_medals_sealed", "medagaburyu", "goda_ooodriver"},
            {"hyper_muteki_gashat", "maximum_mighty_x_gashat", "mighty_brothers_xx_gashat", "mighty_novel_x_gashat"},
            {"genius_full_bottle", "dragon_magma_full_bottle", "unfinished_genius_full_bottle", "evol_x_full_bottle"},
            {"grand_zi_o_ridewatch", "ohma_zi_o_ridewatch", "zi_o_trinity_ridewatch", "geiz_majesty_ridewatch"},
    };

    /** 运行时缓存：通过校验的 KRC belt/head/torso/legs 物品列表。 */
    private static final List<Item> VALID_BELTS = new ArrayList<>();
    /**
     * Each array holds belt, head, torso and legs in that order, which onEntityJoinLevel maps to
     * FEET, HEAD, CHEST and LEGS.
     */
    private static final List<Item[]> VALID_SETS = new ArrayList<>();
    /** 冠军白名单缓存（从 config toml 读取） */
    private static final Set<String> CHAMPION_WHITELIST_CACHE = ConcurrentHashMap.newKeySet();

    /** KRC 冠军 ID 集合 */
    private static final Set<String> KRC_MOB_IDS = Set.of(KRC_MOBS);

    /**
     * Exact, case-sensitive match on the full namespace:path string, e.g. "kamenridercraft:odin"
     * is true but "odin" is false.
     */
    public static boolean isKrcMobTypeId(final String typeId) { return KRC_MOB_IDS.contains(typeId); }

    /**
     * Static getData(Entity) of the attachment class, resolved once in init; while it is null,
     * championOf returns null for every entity.
     */
    private static Method GET_DATA;
    /**
     * Makes init run at most once, so listeners are never registered twice.
     */
    private static boolean initialized = false;
    /**
     * True only after the reflective lookup succeeded.
     */
    private static boolean active = false;

    private MobChampionsLink() {
    }

    /**
     * Needs the mod event bus, because the setup listener goes there while the join listener goes
     * on the global game bus.
     */
    public static void init(final IEventBus modEventBus) {
        if (initialized) return;
        initialized = true;
        // Any Throwable from the lookup, whether a missing class or a missing method, counts as
        // the mod being absent: active stays false and neither listener is registered.
        try {
            Class.forName(MC_ATTACHMENT);
            GET_DATA = Class.forName(MC_ATTACHMENT).getMethod("getData", Entity.class);
            active = true;
        } catch (final Throwable t) {
            LOGGER.info("[GH-LJ-MC] Mob Champions not installed, skip link.");
            return;
        }
        modEventBus.addListener(MobChampionsLink::onCommonSetup);
        NeoForge.EVENT_BUS.addListener(MobChampionsLink::onEntityJoinLevel);
        LOGGER.info("[GH-LJ-MC] Mob Champions detected, config + runtime equipment link active.");
    }

    /**
     * 直接修改 toml 配置文件，把 KRC 冠军候选追加到白名单。同时缓存
     * 通过校验的装备物品供 runtime 使用。
     */
    private static void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork runs the body on the main thread rather than the parallel setup worker;
        // failures in the file section are caught and logged without stopping load.
        event.enqueueWork(() -> {
            // 0. 缓存 belt + 完整套装
            for (final String idPath : POPULAR_BELTS) {
                final Item item = item(idPath);
                // item() yields AIR for an unregistered ID rather than failing, so AIR is treated
                // like null and that belt is left out.
                if (item != null && item != Items.AIR) {
                    VALID_BELTS.add(item);
                }
            }
            for (final String[] set : POPULAR_SETS) {
                final Item belt = item(set[0]);
                final Item head = item(set[1]);
                final Item torso = item(set[2]);
                final Item legs = item(set[3]);
                // A set is cached only when all four pieces resolved; one missing piece drops the
                // whole set, and the warning shows which pieces were null, AIR or ok.
                if (belt != null && belt != Items.AIR
                        && head != null && head != Items.AIR
                        && torso != null && torso != Items.AIR
                        && legs != null && legs != Items.AIR) {
                    VALID_SETS.add(new Item[]{belt, head, torso, legs});
                } else {
                    LOGGER.warn("[GH-LJ-MC] Full set skipped ({}): belt={}, head={}, chest={}, legs={}",
                            set[0],
                            belt == null ? "null" : (belt == Items.AIR ? "AIR" : "ok"),
                            head == null ? "null" : (head == Items.AIR ? "AIR" : "ok"),
                            torso == null ? "null" : (torso == Items.AIR ? "AIR" : "ok"),
                            legs == null ? "null" : (legs == Items.AIR ? "AIR" : "ok"));
                }
            }
            LOGGER.info("[GH-LJ-MC] Cached {} belts, {} full sets.", VALID_BELTS.size(), VALID_SETS.size());

            try {
                final Path cfgPath = FMLPaths.CONFIGDIR.get().resolve("mobchampions-common.toml");
                // Returning here also skips filling the whitelist cache, so only the built-in
                // KRC_MOBS IDs qualify on join.
                if (!Files.exists(cfgPath)) {
                    LOGGER.warn("[GH-LJ-MC] Config file not found: " + cfgPath);
                    return;
                }
                // The edits work on the raw text, not a TOML parser, so comments and other keys
                // outside the matched arrays are kept as they were.
                String content = Files.readString(cfgPath, StandardCharsets.UTF_8);
                boolean changed = false;

                // 1. 更新 championWhitelist（追加 KRC 冠军 ID）
                final String updatedWhitelist = appendToListField(content, "championWhitelist", KRC_MOBS);
                // The edits chain on content, so the second sees the first's result, and changed
                // records whether anything needs writing.
                if (updatedWhitelist != null) {
                    content = updatedWhitelist;
                    changed = true;
                }

                // 2. 更新 armorList（移除其中的 kamenridercraft 条目）
                final String updatedArmorList = mergeKrcArmorEntries(content, "armorList", new String[0]);
                if (updatedArmorList != null) {
                    content = updatedArmorList;
                    changed = true;
                }

                // The file is written only when an edit produced new text, so a later start with
                // the IDs already present leaves it untouched.
                if (changed) {
                    Files.writeString(cfgPath, content, StandardCharsets.UTF_8);
                    LOGGER.info("[GH-LJ-MC] Config file updated: KRC mobs + armor written to mobchampions-common.toml");
                    // Runs after the write so the loaded config objects drop values they cached
                    // before the edit.
                    clearConfigCaches();
                } else {
                    LOGGER.info("[GH-LJ-MC] Config already contains KRC entries, no change needed.");
                }

                // 3. 缓存 championWhitelist 以供 onEntityJoinLevel 判定
                CHAMPION_WHITELIST_CACHE.clear();
                // Parses content after the edits, so appended IDs are included; e.g.
                // ["minecraft:zombie", "kamenridercraft:odin"] yields minecraft:zombie and
                // kamenridercraft:odin after trimming and removing double quotes, and an empty
                // array adds nothing.
                final Matcher wlMatcher = Pattern.compile("(?m)^\\s*championWhitelist\\s*=\\s*\\[([^\\]]*)\\]").matcher(content);
                if (wlMatcher.find()) {
                    for (String entry : wlMatcher.group(1).split(",")) {
                        String e = entry.trim().replace("\"", "");
                        if (!e.isEmpty()) CHAMPION_WHITELIST_CACHE.add(e);
                    }
                }
                LOGGER.info("[GH-LJ-MC] Cached {} champion whitelist entries.", CHAMPION_WHITELIST_CACHE.size());
            } catch (final Throwable t) {
                LOGGER.error("[GH-LJ-MC] Failed to update config file", t);
            }
        });
    }

    /**
     * 向 toml 中的数组字段追加缺失的值。返回修改后的完整内容，无需修改时返回 null。
     */
    private static String appendToListField(final String content, final String fieldName, final String[] entries) {
        // fieldName is spliced into the pattern unescaped, so it must be a plain key. (?m) lets ^
        // match at any line start; [^\]]* stops at the first closing bracket and may span lines;
        // group 1 keeps the key, spacing and equals sign for reuse.
        final Matcher matcher = Pattern.compile("(?m)^(\\s*" + fieldName + "\\s*=\\s*)\\[([^\\]]*)\\]").matcher(content);
        // A missing key also returns null, so the caller leaves the text alone exactly as when
        // nothing changed.
        if (!matcher.find()) return null;

        final String prefix = matcher.group(1);
        final String inner = matcher.group(2);

        final List<String> existingValues = new ArrayList<>();
        // Existing values are kept verbatim, quotes included, so the check below compares against
        // the double-quoted form.
        for (final String raw : inner.split(",")) {
            final String trimmed = raw.trim();
            if (!trimmed.isEmpty()) existingValues.add(trimmed);
        }

        boolean modified = false;
        for (final String entry : entries) {
            // Example: existing ["a:b"] with entries a:b and c:d gives ["a:b", "c:d"]; a value
            // written with other quoting, like 'c:d', does not match, so a second copy is
            // appended.
            final String quotedEntry = "\"" + entry + "\"";
            if (!existingValues.contains(quotedEntry)) {
                existingValues.add(quotedEntry);
                modified = true;
            }
        }
        if (!modified) return null;

        // Rebuilds the array on one line with ", " separators and replaces only the matched span,
        // so a multi-line array becomes single-line while surrounding text is kept.
        final String newValue = prefix + "[" + String.join(", ", existingValues) + "]";
        return content.substring(0, matcher.start()) + newValue + content.substring(matcher.end());
    }

    /**
     * 合并 armorList：过滤掉 kamenridercraft 条目，再追加给定条目。
     * 返回修改后的完整内容，无需修改时返回 null。
     */
    private static String mergeKrcArmorEntries(final String content, final String fieldName, final String[] entries) {
        // Same key pattern as appendToListField, with the same first-closing-bracket limit.
        final Matcher matcher = Pattern.compile("(?m)^(\\s*" + fieldName + "\\s*=\\s*)\\[([^\\]]*)\\]").matcher(content);
        if (!matcher.find()) return null;

        final String prefix = matcher.group(1);
        final String inner = matcher.group(2);

        // 过滤掉 kamenridercraft 条目
        final List<String> kept = new ArrayList<>();
        boolean hadDefaultKrc = false;
        for (final String raw : inner.split(",")) {
            final String trimmed = raw.trim();
            if (trimmed.isEmpty()) continue;
            // Any value containing "kamenridercraft:" anywhere is dropped, not only ones starting
            // with it; hadDefaultKrc records the removal so the text is rewritten even when
            // nothing is appended.
            if (trimmed.contains("kamenridercraft:")) {
                hadDefaultKrc = true;
            } else {
                kept.add(trimmed);
            }
        }

        // 追加给定条目
        boolean changed = false;
        for (final String entry : entries) {
            final String quotedEntry = "\"" + entry + "\"";
            if (!kept.contains(quotedEntry)) {
                kept.add(quotedEntry);
                changed = true;
            }
        }
        // Null only when nothing was removed and nothing added; e.g. ["minecraft:iron_helmet",
        // "kamenridercraft:x"] with no entries becomes ["minecraft:iron_helmet"].
        if (!hadDefaultKrc && !changed) return null;

        final String newValue = prefix + "[" + String.join(", ", kept) + "]";
        return content.substring(0, matcher.start()) + newValue + content.substring(matcher.end());
    }

    /**
     * 反射调用 ConfigHandler.COMMON 中 championWhitelistMobs、armors、weapons 的 clearCache()。
     */
    private static void clearConfigCaches() {
        try {
            // COMMON is static, so it is read with a null receiver; if it is still null, there is
            // nothing to clear yet.
            final Class<?> commonCls = Class.forName(MC_CONFIG_COMMON);
            final Field commonField = Class.forName(MC_CONFIG).getDeclaredField("COMMON");
            commonField.setAccessible(true);
            final Object common = commonField.get(null);
            if (common == null) return;

            // Each field is tried on its own with errors swallowed, so a renamed or absent field
            // skips only that one; clearCache must be public because getMethod is used on the
            // value's runtime class.
            for (final String fieldName : new String[]{"championWhitelistMobs", "armors", "weapons"}) {
                try {
                    final Field field = commonCls.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    final Object cacheVal = field.get(common);
                    if (cacheVal != null) {
                        cacheVal.getClass().getMethod("clearCache").invoke(cacheVal);
                    }
                } catch (final Throwable ignored) {}
            }

            LOGGER.info("[GH-LJ-MC] ConfigValue caches cleared.");
        } catch (final Throwable t) {
            LOGGER.warn("[GH-LJ-MC] Could not clear config caches: " + t.getMessage());
        }
    }

    /**
     * getData is static, hence the null receiver, and returns an Optional; an empty Optional and
     * any reflective error both mean not a champion.
     */
    private static Object championOf(final LivingEntity entity) {
        if (!active || GET_DATA == null) return null;
        try {
            final Optional<?> data = (Optional<?>) GET_DATA.invoke(null, entity);
            return data.isPresent() ? data.get() : null;
        } catch (final Throwable t) {
            return null;
        }
    }

    /**
     * Falls back to "COMMON" when getRank is missing, throws or returns a non-enum; the rank
     * switches then use their default branches, 0.30 for the full set and 0.05 for drops.
     */
    private static String rankName(final Object data) {
        try {
            final Object rank = data.getClass().getMethod("getRank").invoke(data);
            return rank instanceof Enum<?>
                    ? ((Enum<?>) rank).name()
                    : "COMMON";
        } catch (final Throwable t) {
            return "COMMON";
        }
    }

    /**
     * Every lookup uses the kamenridercraft namespace, e.g. "arcle" becomes kamenridercraft:arcle.
     */
    private static Item item(final String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }

    /**
     * The list must be non-empty or nextInt(0) throws, so callers check isEmpty first.
     */
    private static <T> T pick(final List<T> list) {
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    /** 直接向指定槽位写装备（Mob 的默认掉落 Chance 设为 0，只给装备不给掉落）。 */
    private static void equipCached(final LivingEntity entity, final EquipmentSlot slot, final Item item) {
        // Replaces whatever the slot held; a zero drop chance stops this item from dropping when
        // the mob dies, so equipping adds no loot.
        entity.setItemSlot(slot, new ItemStack(item));
        if (entity instanceof Mob mob) {
            mob.setDropChance(slot, 0.0F);
        }
    }

    /**
     * Mob 加入世界时，若为冠军则即时落装。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(final EntityJoinLevelEvent event) {
        // Client copies are skipped; gear is assigned only on the server side.
        if (event.getLevel().isClientSide()) return;
        // Only Monster subclasses qualify, so other mobs listed in the whitelist are ignored here.
        if (!(event.getEntity() instanceof Monster monster)) return;

        final CompoundTag persistentData = monster.getPersistentData();
        final String mobId = BuiltInRegistries.ENTITY_TYPE.getKey(monster.getType()).toString();
        // The built-in KRC IDs pass even when the whitelist cache is empty, e.g. after the config
        // file was not found.
        final boolean isAllowed = KRC_MOB_IDS.contains(mobId) || CHAMPION_WHITELIST_CACHE.contains(mobId);
        if (!isAllowed) return;

        // The tag is stored in persistent data, so a mob reloaded from a saved chunk joins again
        // but is not re-equipped.
        if (persistentData.getBoolean(EQUIPPED_TAG)) return;

        final Object data = championOf(monster);
        if (data == null) return;

        // Set before equipping and only for confirmed champions; non-champions stay untagged and
        // are checked again on each join.
        persistentData.putBoolean(EQUIPPED_TAG, true);

        final String rank = rankName(data);
        // A belt is tried first; a full set rolled below overwrites the FEET slot with that set's
        // own belt.
        if (!VALID_BELTS.isEmpty()) {
            final Item beltItem = pick(VALID_BELTS);
            equipCached(monster, EquipmentSlot.FEET, beltItem);
            LOGGER.info("[GH-LJ-MC] Champion {} ({}) equipped belt: {}", mobId, rank, BuiltInRegistries.ITEM.getKey(beltItem));
        }

        // 完整套装：概率按段位而定
        if (!VALID_SETS.isEmpty()) {
            final float fullSetChance = fullSetChance(rank);
            // nextFloat is in [0,1), so with UNCOMMON's 0.35 a roll of 0.2 gives a set and 0.5
            // does not; a chance of 0.0 never passes.
            if (ThreadLocalRandom.current().nextFloat() < fullSetChance) {
                final Item[] set = pick(VALID_SETS);
                equipCached(monster, EquipmentSlot.FEET, set[0]);
                equipCached(monster, EquipmentSlot.HEAD, set[1]);
                equipCached(monster, EquipmentSlot.CHEST, set[2]);
                equipCached(monster, EquipmentSlot.LEGS, set[3]);
                // Stored only when the set was given, so readers of the entity's persistent data
                // can tell belt-only champions from fully equipped ones.
                persistentData.putBoolean(FULL_SET_TAG, true);
                LOGGER.info("[GH-LJ-MC] Champion {} ({}) equipped FULL SET: {} ({} + {} + {})",
                        mobId, rank, set[0], set[1], set[2], set[3]);
            }
        }
    }

    /**
     * Any other rank, COMMON and the fallback included, gets 0.30; RARE, EPIC and LEGENDARY get
     * only the belt.
     */
    private static float fullSetChance(final String rank) {
        return switch (rank) {
            case "UNCOMMON" -> 0.35F;
            case "RARE", "EPIC", "LEGENDARY" -> 0.0F;
            default -> 0.30F;
        };
    }

    /**
     * 冠军死亡时按 rank 概率追加稀有掉落。
     */
    @SubscribeEvent
    public static void onLivingDrops(final LivingDropsEvent event) {
        final LivingEntity entity = event.getEntity();
        if (!((Object) entity instanceof LivingEntity victim)) return;
        final Object data = championOf(entity);
        if (data == null) return;

        final String rank = rankName(data);
        // Uses the champion data's own getRandom when it exists; any failure, including a result
        // that is not a java.util.Random, falls back to a new Random.
        Random rng;
        try {
            rng = (Random) data.getClass().getMethod("getRandom").invoke(data);
        } catch (final Throwable t) {
            rng = new Random();
        }

        // A drop happens when roll < threshold: EPIC drops on 0.5 but not on 0.7, and LEGENDARY's
        // 1.0 always passes since nextDouble stays below 1.
        final double roll = rng.nextDouble();
        final double threshold = switch (rank) {
            case "LEGENDARY" -> 1.0D;
            case "EPIC" -> 0.60D;
            case "RARE" -> 0.25D;
            case "UNCOMMON" -> 0.10D;
            default -> 0.05D;
        };
        if (roll >= threshold) return;

        // LEGENDARY gets 1 or 2 picks, others one; all picks come from one randomly chosen group,
        // so the same item can be picked twice.
        final int count = "LEGENDARY".equals(rank) ? 1 + rng.nextInt(2) : 1;
        final String[] pool = RARE_DROPS[ThreadLocalRandom.current().nextInt(RARE_DROPS.length)];
        for (int i = 0; i < count; i++) {
            final String entryName = pool[ThreadLocalRandom.current().nextInt(pool.length)];
            final Item dropItem = item(entryName);
            // Unregistered IDs resolve to AIR and are skipped without a replacement pick, so a
            // roll can yield fewer items than count.
            if (dropItem == null || dropItem == Items.AIR) continue;
            // Spawned at the victim's position and added to the event's drop list, so it drops
            // along with the normal loot.
            event.getDrops().add(new ItemEntity(
                    victim.level(), victim.getX(), victim.getY(), victim.getZ(), new ItemStack(dropItem)));
        }
    }
}
