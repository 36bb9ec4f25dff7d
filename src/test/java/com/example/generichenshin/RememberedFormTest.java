/*
 * Transforms with the Kuuga belt, right-clicks the kuuga_dragon item and checks the chat line, the
 * belt's form, the given weapon and a listing of two forms. After 40 more ticks the world's
 * remembered_forms.json must hold the form id.
 */
package com.example.generichenshin;

import static com.example.generichenshin.FormSwitchTest.carries;
import static com.example.generichenshin.FormSwitchTest.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 5: right-clicking a form item that fits the worn belt changes the belt's form and remembers it. */
class RememberedFormTest {
    @Test
    void rightClickedFormIsSetAndRemembered() throws IOException {
        Play play = new Play();
        String out = play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 120",
                "give kamenridercraft:kuuga_dragon", "use", "tick 2", "/generic_henshin forms");
        assertTrue(out.contains("[chat] Form remembered: item.kamenridercraft.kuuga_dragon"), out);
        assertEquals("kamenridercraft:kuuga_dragon", form(play));
        assertTrue(carries(play, "kamenridercraft:dragon_rod"), "the form's weapon is given");
        assertTrue(out.contains("Available forms (2):"), out);

        // The 40 ticks let the running world write the file, unlike the stop in the rules test.
        play.run("tick 40");
        Path file = play.gameDir.resolve("world/generic_henshin/remembered_forms.json");
        assertTrue(Files.readString(file).contains("\"kamenridercraft:kuuga_dragon\""), Files.readString(file));
    }
}
