package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;

/** Job 18: items saved to the wheel per belt form, kept with the world, used and deleted from the wheel; its HUD. */
class ItemWheelTest {
    private static final String SAVE = "key key.generic_henshin_item_wheel.save";

    @Test
    void itemsAreSavedPerFormKeptWithTheWorldUsedAndDeleted() throws IOException {
        Play play = new Play();
        // With no belt worn, the save is refused. Shift stays on for the later saves.
        String noBelt = play.run("give kamenridercraft:kuuga_dragon", "shift on", SAVE);
        assertTrue(noBelt.contains("[chat] Transform first to use the item wheel."), noBelt);

        // A belt on the feet is enough; no henshin is needed. The Kuuga Dragon item from the
        // refused save is still in hand and is saved first.
        String saved = play.run("give kamenridercraft:arcle feet", SAVE, "give kamenridercraft:titan_sword", SAVE);
        assertTrue(saved.contains("[chat] Saved to the wheel: item.kamenridercraft.kuuga_dragon")
                && saved.contains("[chat] Saved to the wheel: item.kamenridercraft.titan_sword"), saved);

        // The player leaves at once and the world is opened again: the wheel is read back from the save.
        play.host.stop();
        String file = Files.readString(play.gameDir.resolve("world/generic_henshin_item_wheel/items.json"));
        // Entries are keyed with "|<form>" at the end, here Mighty.
        assertTrue(file.contains("|kamenridercraft:kuuga_mighty\"") && file.contains("\"kamenridercraft:titan_sword\""), file);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(play.host.server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(play.host.player));

        String wheel = play.run("hold key.generic_henshin_item_wheel.hold", "tick", "status");
        // The first saved item is selected and shown as "1/2".
        assertTrue(wheel.contains("hud item kamenridercraft:kuuga_dragon at 0,0") && wheel.contains("hud text \"1/2\""), wheel);
        String used = play.run("release key.generic_henshin_item_wheel.hold", "tick", "status");
        assertEquals("kamenridercraft:kuuga_dragon", formSlot(play), "the saved form item was used");
        assertTrue(used.contains("effect generic_henshin:penalty_cooldown 200"), "the configured wheel cooldown: " + used);

        // Another form has its own, empty wheel; an empty-hand tap on it neither deletes nor leaves a save pending.
        String otherForm = play.run("give kamenridercraft:kuuga_pegasus", "use", "tick", "scroll 1", SAVE,
                "hold key.generic_henshin_item_wheel.hold", "tick", "status", "release key.generic_henshin_item_wheel.hold",
                "scroll -1", "tick");
        assertFalse(otherForm.contains("hud item") || otherForm.contains("[chat] Saved") || otherForm.contains("removed"), otherForm);

        // Back in the first form, an empty-hand tap deletes the selected item.
        String deleted = play.run("/generic_henshin next", "tick", "scroll 1", SAVE, "tick",
                "hold key.generic_henshin_item_wheel.hold", "tick", "status");
        // The Dragon item was selected and is deleted, leaving only the sword, shown as "1/1".
        assertTrue(deleted.contains("[chat] Item removed from the wheel.") && deleted.contains("hud text \"1/1\"")
                && deleted.contains("hud item kamenridercraft:titan_sword at 0,0"), deleted);
    }

    private static String formSlot(Play play) {
        // This assumes the belt has custom data. Unlike FormSwitchTest.form it does not return ""
        // when the belt has none.
        return play.host.player.getItemBySlot(EquipmentSlot.FEET).get(DataComponents.CUSTOM_DATA).copyTag().getString("form_slot_1");
    }
}
