package de.selrivik.gateway_of_doom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.StandInHost;

/**
 * Starts the example host once per test JVM, as the program starts (entrypoints, server, joined
 * gamemaster, client), in the surefire working directory, and captures what the player is told.
 */
public final class TestHost {
    private static StandInHost host;

    private TestHost() {
    }

    public static synchronized StandInHost host() {
        if (host == null) {
            delete(Path.of("config"));
            delete(Path.of("world"));
            try {
                host = StandInHost.start(Path.of(""));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** Stops the server and starts a new one in the same game, as leaving and reopening the world. */
    public static synchronized StandInHost restart() {
        host().stop();
        try {
            host = StandInHost.start(Path.of(""));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return host;
    }

    /** Runs a command typed by the player; returns what was printed meanwhile. */
    public static String run(String command) {
        return captured(() -> host().runCommand(command));
    }

    /** Ticks the server and client; returns what was printed meanwhile. */
    public static String tick(int ticks) {
        return captured(() -> host().tick(ticks));
    }

    public static synchronized String captured(Runnable action) {
        host();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    private static void delete(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
