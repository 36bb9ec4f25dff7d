/*
 * Wears the Kuuga belt, right-clicks an Agito form item and then a Kuuga form item twice, and
 * checks that only the Kuuga form is remembered, exactly once. It then wears an Agito belt to see
 * only its own form offered, and stops the host at once to read the saved forms file.
 */
package com.example.generichenshin;

import static com.example.generichenshin.FormSwitchTest.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 5: only forms that fit the belt are remembered, once, offered only on belts they fit, and kept when the game is quit at once. */
class RememberedFormRulesTest {
    @Test
    void onlyFittingFormsAreRememberedAndTheyOutliveAQuickQuit() throws IOException {
        Play play = new Play();
        String out = play.run("give kamenridercraft:arcle feet", "give kamenridercraft:agito_flame", "use",
                "give kamenridercraft:kuuga_dragon", "use", "use");
        assertFalse(out.contains("remembered: item.kamenridercraft.agito_flame"), "an Agito form does not fit the Kuuga belt: " + out);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // count; the second use must add nothing.
        assertEquals(1, out.split("Form remembered", -1).length - 1, "remembered once: " + out);
        assertEquals("kamenridercraft:kuuga_dragon", form(play));

        String agito = play.run("give kamenridercraft:alter_ring feet", "/generic_henshin forms");
        // Matched literally, count of 1 and newlines included.
        assertTrue(agito.contains("Available forms (1):\n - item.kamenridercraft.agito_ground\n"), "Kuuga forms are not offered: " + agito);

        // Stopping with no ticks in between checks that the remembered form reaches the file when
        // the game stops.
        play.host.stop();
        String saved = Files.readString(play.gameDir.resolve("world/generic_henshin/remembered_forms.json"));
        assertTrue(saved.contains("\"kamenridercraft:kuuga_dragon\"") && !saved.contains("agito_flame"), saved);
    }
}
