/*
 * Drives one Play session through the mod's config files. It first checks the defaults written to
 * the settings file, the item wheel file and the unified file, then flips a setting on the config
 * screen and sees it saved at once. Next it edits the files by hand and restarts the server so the
 * values are read back. Last, it writes unparsable text to both files and checks that the settings
 * file is left alone while the unified file is rewritten from the values loaded before. The
 * restart helper must post the server-starting event before the login event.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;

/** Job 16: the config files are written with defaults and read at server start; the config screen; corrupt files. */
class ConfigTest {
    @Test
    void configIsWrittenReadAtServerStartAndSetFromTheScreen() throws IOException {
        Play play = new Play();
        Path dir = play.gameDir.resolve("config/generic_henshin");
        Path settings = dir.resolve("settings.json");
        Path unified = dir.resolve("generic_henshin.json");
        assertTrue(json(settings).get("removeFormLock").getAsBoolean());
        assertEquals(6, json(settings).get("penaltyThreshold").getAsInt());
        assertEquals(18, json(play.gameDir.resolve("config/generic_henshin_item_wheel.json")).get("maxSavedPerForm").getAsInt());
        // fast_forward_step lives inside the kabuto_kick object of the unified file, so section
        // names are part of the file format.
        assertEquals(5, json(unified).getAsJsonObject("kabuto_kick").get("fast_forward_step").getAsInt());

        String screen = play.run("screen config", "press Remove Form Lock: ON");
        assertTrue(screen.contains("[screen] Generic Henshin Settings: [[Remove Form Lock: OFF], [Done]]"), screen);
        assertFalse(json(settings).get("removeFormLock").getAsBoolean(), "saved as soon as it is pressed");
        play.run("press Done");

        // Edited by hand, then read when the world is opened again.
        Files.writeString(settings, Files.readString(settings).replace("\"removeFormLock\": false", "\"removeFormLock\": true"));
        JsonObject root = json(unified);
        // Turning fast_forward off is what the later check of an ability tick of 4 or less depends
        // on: with the default step of 5 added each tick, 3 ticks would give about 15.
        root.getAsJsonObject("kabuto_kick").addProperty("fast_forward", false);
        // A riders section with a lock_seconds of 2.0 is added by hand, so the reload must merge
        // edited timings for a built-in rider rather than replace them.
        JsonObject kabuto = JsonParser.parseString("{\"animation_id\": \"kabuto_henshin\", \"armor_appear_seconds\": 0.8, \"lock_seconds\": 2.0}").getAsJsonObject();
        JsonObject riders = new JsonObject();
        riders.add("kabuto", kabuto);
        root.add("riders", riders);
        Files.writeString(unified, root.toString());
        restart(play);
        assertTrue(play.run("screen config", "close").contains("[Remove Form Lock: ON]"));
        String kick = play.run("give kamenridercraft:kabuto_zecter feet", "key key.generic_henshin.henshin", "tick 200",
                "key key.generic_henshin.kick", "tick 3", "status");
        // The regex keeps only the digits after "used_ability kabuto_kick" and "ability_tick" in
        // the status text; (?s) lets .* run across line breaks.
        int tick = Integer.parseInt(kick.replaceAll("(?s).*used_ability kabuto_kick\\s+ability_tick (\\d+).*", "$1"));
        assertTrue(tick <= 4, "the kick is not fast-forwarded (5 ticks more each tick): " + kick);
        assertTrue(json(unified).has("riders"), "the henshin timings join the unified file");
        assertEquals(2.0, json(unified).getAsJsonObject("riders").getAsJsonObject("kabuto").get("lock_seconds").getAsDouble(),
                "a built-in rider's edited timing is kept");

        // A corrupt settings file is logged and left for the user to mend; the unified file is rewritten from the values in effect.
        Files.writeString(settings, "{ not json");
        // A cut-off JSON array cannot be parsed, and its root would not be an object either.
        Files.writeString(unified, "[1, 2");
        restart(play);
        assertEquals("{ not json", Files.readString(settings), "the user's settings are not overwritten");
        assertTrue(play.run("screen config", "close").contains("[Remove Form Lock: ON]"));
        // fast_forward is still false after the unified file is rewritten, because the rewrite
        // uses the values already loaded by the previous restart.
        assertFalse(json(unified).getAsJsonObject("kabuto_kick").get("fast_forward").getAsBoolean());
    }

    /** The player leaves the world and opens it again: the server stops and starts. */
    private static void restart(Play play) {
        play.host.stop();
        // The server-starting event comes first, as when a world opens, so the config is loaded
        // before the player logs in.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(play.host.server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(play.host.player));
    }

    private static JsonObject json(Path file) throws IOException {
        // Every file read here must hold a JSON object at its root; getAsJsonObject throws on an
        // array or any other value.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
