/*
 * Reads and rewrites the mod's JSON config at a fixed relative path. A test can change settings
 * the way the file itself would be edited, then apply them through the reload command.
 */
package de.selrivik.gateway_of_doom.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.selrivik.gateway_of_doom.TestHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The config file on disk, edited as a server owner would, then taken in with /doom reload. */
public final class ConfigFile {
    public static final Path PATH = Path.of("config", "gateway_of_doom.json");

    private ConfigFile() {
    }

    public static String text() {
        // The result is discarded; the call only makes sure TestHost.host() has run before the
        // file is read, which write does not do.
        TestHost.host();
        try {
            return Files.readString(PATH);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JsonObject json() {
        return JsonParser.parseString(text()).getAsJsonObject();
    }

    public static String write(String text) {
        try {
            Files.writeString(PATH, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Returns the reload command's reply, so callers can check whether the edited file was
        // accepted.
        return TestHost.run("/doom reload");
    }

    public static String write(JsonObject root) {
        return write(root.toString());
    }
}
