// Stand-in for the rider mod's item registry: the rider belts with their armour and forms, the weapons, henshin props, contract monster items and champion drops the mod names.
package com.kelco.kamenridercraft.item;

import com.kelco.kamenridercraft.KamenRiderCraftCore;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;
import com.kelco.kamenridercraft.item.heisei_phase_1.decade.RiderCardItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entries register in the order written: a belt's armour and base form come right before the belt
 * (its constructor reads them), the Decade cards after the belts they summon. Ryuki and Knight are
 * in {@link RyukiRiderItems}, whose register is fired first.
 */
public final class ModdedItemCore {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(KamenRiderCraftCore.MOD_ID);

    // Ryuki's and Knight's contract monsters.
    public static final DeferredItem<Item> DRAGREDER = plain(ITEMS, "dragreder");
    public static final DeferredItem<Item> DARKWING = plain(ITEMS, "darkwing");

    public static final DeferredItem<Item> ARCLE =
            riderSet(ITEMS, "kuuga", "arcle", "kuugahead", "kuugatroso", "kuugalegs", "kuuga_mighty", null, null);
    public static final DeferredItem<Item> ALTER_RING =
            riderSet(ITEMS, "agito", "alter_ring", "agitohead", "agitotroso", "agitolegs", "agito_ground", null, null);
    public static final DeferredItem<Item> FAIZ_DRIVER =
            riderSet(ITEMS, "faiz", "faiz_driver", "faizhead", "faiztroso", "faizlegs", "faiz_form", null, null);
    public static final DeferredItem<Item> BLAY_BUCKLE =
            riderSet(ITEMS, "blade", "blay_buckle", "bladehead", "bladetroso", "bladelegs", "change_beetle", null, null);
    public static final DeferredItem<Item> KABUTO_ZECTER =
            riderSet(ITEMS, "kabuto", "kabuto_zecter", "kabutohead", "kabutotroso", "kabutolegs", "kabuto_form",
                    "clock_up", "kabuto_kick");
    public static final DeferredItem<Item> DECADRIVER =
            riderSet(ITEMS, "decade", "decadriver", "decadehead", "decadetroso", "decadelegs", "decade_card", null, null);
    public static final DeferredItem<Item> ZIKU_DRIVER_ZI_O =
            riderSet(ITEMS, "zi_o", "ziku_driver_zi_o", "zi_o_head", "zi_o_troso", "zi_o_legs", "zi_o_ridewatch", null, null);
    public static final DeferredItem<Item> TYPHOON =
            riderSet(ITEMS, "ichigo", "typhoon", "ichigohead", "ichigotroso", "ichigolegs", "ichigo_form", null, null);

    // Further forms of these belts, which the mod switches to.
    static {
        forms(ITEMS, "arcle", "kuuga_dragon", "kuuga_pegasus", "kuuga_titan",
                "kuuga_ultimate", "kuuga_rising_ultimate", "kuuga_super_rising_ultimate");
        forms(ITEMS, "alter_ring", "agito_flame", "agito_storm", "agito_trinity", "agito_shining", "agito_burning");
        forms(ITEMS, "faiz_driver", "faiz_axel");
        forms(ITEMS, "ziku_driver_zi_o", "zi_o_trinity_ridewatch", "grand_zi_o_ridewatch", "ohma_zi_o_ridewatch");
        forms(ITEMS, "decadriver", "k_touch", "decade_complete_card");
    }

    // Decade's cards of other riders. The Ryuki-series belts are read in a lambda: RyukiRiderItems may
    // still be initialising (it calls riderSet) when this class is.
    public static final DeferredItem<Item> KAMEN_RIDE_AGITO = card(ITEMS, "kamen_ride_agito", ALTER_RING);
    public static final DeferredItem<Item> KAMEN_RIDE_BLADE = card(ITEMS, "kamen_ride_blade", BLAY_BUCKLE);
    public static final DeferredItem<Item> KAMEN_RIDE_FAIZ = card(ITEMS, "kamen_ride_faiz", FAIZ_DRIVER);
    public static final DeferredItem<Item> KAMEN_RIDE_KABUTO = card(ITEMS, "kamen_ride_kabuto", KABUTO_ZECTER);
    public static final DeferredItem<Item> KAMEN_RIDE_RYUKI = card(ITEMS, "kamen_ride_ryuki", () -> RyukiRiderItems.V_BUCKLE_RYUKI.get());
    public static final DeferredItem<Item> KAMEN_RIDE_KNIGHT = card(ITEMS, "kamen_ride_knight", () -> RyukiRiderItems.V_BUCKLE_KNIGHT.get());

    /** Hits a weapon takes before it breaks (the rider mod's weapons wear out like swords; fewer hits here). */
    private static final int WEAPON_DURABILITY = 8;

    // Weapons of the default weapon mapping, the Faiz henshin prop, and the champion drops that are no form.
    static {
        for (String id : new String[] {"dragon_rod", "pegasus_bowgun", "titan_sword", "flame_saber", "storm_halberd",
                "shining_caliber", "ride_booker"}) {
            ITEMS.register(id, () -> new Item(new Item.Properties().durability(WEAPON_DURABILITY)));
        }
        ITEMS.register("faiz_phone", () -> new Item(new Item.Properties().stacksTo(1)));
        for (String id : new String[] {"n_daguva_zeba_ultimate", "agito_miracle", "exceed_gills",
                "xtreme_memory", "cyclone_cyclone_memory", "joker_joker_memory", "prism_memory",
                "decade_violent_emotion_card", "complete_card_decade_21",
                "tajaspinner", "purple_medals_sealed", "medagaburyu", "goda_ooodriver",
                "hyper_muteki_gashat", "maximum_mighty_x_gashat", "mighty_brothers_xx_gashat", "mighty_novel_x_gashat",
                "genius_full_bottle", "dragon_magma_full_bottle", "unfinished_genius_full_bottle", "evol_x_full_bottle",
                "geiz_majesty_ridewatch"}) {
            plain(ITEMS, id);
        }
    }

    public static DeferredItem<Item> plain(DeferredRegister.Items items, String id) {
        return items.register(id, () -> new Item(new Item.Properties()));
    }

    /**
     * Registers a rider's helmet, chestplate, leggings and base form (with its punch and kick
     * abilities), then the belt that names them.
     */
    public static DeferredItem<Item> riderSet(DeferredRegister.Items items, String riderName, String belt,
                                              String head, String chest, String legs, String baseForm,
                                              String slotOneAbility, String slotTwoAbility) {
        DeferredItem<Item> h = items.register(head, () -> new Item(new Item.Properties().stacksTo(1)));
        DeferredItem<Item> c = items.register(chest, () -> new Item(new Item.Properties().stacksTo(1)));
        DeferredItem<Item> l = items.register(legs, () -> new Item(new Item.Properties().stacksTo(1)));
        DeferredItem<Item> f = items.register(baseForm, () -> new RiderFormChangeItem(new Item.Properties(), 1,
                slotOneAbility, slotTwoAbility, List.of(belt), List.of()));
        return items.register(belt, () -> new RiderDriverItem(new Item.Properties().stacksTo(1), riderName,
                f.get(), h.get(), c.get(), l.get()));
    }

    /** Registers plain slot-1 forms of one belt. */
    public static void forms(DeferredRegister.Items items, String belt, String... ids) {
        for (String id : ids) {
            items.register(id, () -> new RiderFormChangeItem(new Item.Properties(), 1, null, null, List.of(belt), List.of()));
        }
    }

    /** A Decade card taking the given belt's base form. */
    private static DeferredItem<Item> card(DeferredRegister.Items items, String id, Supplier<Item> summonBelt) {
        return items.register(id, () -> {
            RiderDriverItem belt = (RiderDriverItem) summonBelt.get();
            return new RiderCardItem(new Item.Properties(), List.of("decadriver"), belt.baseFormItem, belt);
        });
    }
}
