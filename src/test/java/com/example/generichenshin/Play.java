package com.example.generichenshin;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: the host example with a fresh game directory, driven by input lines; returns what it printed. */
final class Play {
    final Host host;
    final Path gameDir;

    Play() {
        try {
            // A new temporary directory for each Play keeps config and world files from carrying
            // over between tests.
            gameDir = Files.createTempDirectory("gh-run");
            host = new Host(gameDir);
            host.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the lines as the player's input and returns the printed output. */
    String run(String... lines) {
        // System.out is swapped so everything the host prints for these lines is captured.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                // Each input is echoed with "> " so the output shows which line caused what.
                System.out.println("> " + line);
                host.run(line);
            }
        } finally {
            // Restoring in finally keeps a thrown exception from leaving System.out captured.
            System.setOut(old);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        // The captured text is also printed to the real output for the test log.
        old.print(text);
        return text;
    }
}
