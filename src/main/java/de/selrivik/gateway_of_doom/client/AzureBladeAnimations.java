/*
 * Loads keyframed bone animations from a JSON resource once, at construction, and poses ModelPart
 * bones from them. Each named clip holds channels that drive one bone's rotation, translation or
 * scale through parallel arrays of key times and value vectors. apply wraps or clamps the time,
 * finds the surrounding keys and writes the blended values onto the part. Rotations are stored as
 * quaternions and become Euler angles only when written.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;

final class AzureBladeAnimations {
    private record Channel(String bone, String path, float[] times, float[][] values, boolean step) {}
    private record Clip(float length, List<Channel> channels) {}
    private final Map<String, Clip> clips = new LinkedHashMap<>();
    final String sourceHash;

    AzureBladeAnimations() {
        try (InputStream input = AzureBladeAnimations.class.getResourceAsStream(
                "/assets/gateway_of_doom/animations/azure_blade.json")) {
            // A missing resource or a read IOException both end construction with
            // IllegalStateException.
            if (input == null) throw new IllegalStateException("Azure Blade animations are missing");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            sourceHash = data.get("source_sha256").getAsString();
            for (var entry : data.getAsJsonObject("animations").entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                List<Channel> channels = new ArrayList<>();
                for (JsonElement element : clip.getAsJsonArray("channels")) {
                    JsonObject c = element.getAsJsonObject();
                    JsonArray times = c.getAsJsonArray("times"), values = c.getAsJsonArray("values");
                    float[] t = new float[times.size()]; float[][] v = new float[times.size()][];
                    // values needs at least as many entries as times.
                    for (int i = 0; i < t.length; i++) { t[i] = times.get(i).getAsFloat(); v[i] = array(values.get(i).getAsJsonArray()); }
                    channels.add(new Channel(c.get("bone").getAsString(), c.get("path").getAsString(),
                            t, v, c.get("interpolation").getAsString().equals("STEP")));
                }
                clips.put(entry.getKey(), new Clip(clip.get("length").getAsFloat(), channels));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Azure Blade animation import failed", exception);
        }
    }

    static float[] array(JsonArray array) {
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
        return result;
    }

    static void rotation(ModelPart part, float[] values) {
        float[] angles = RogueRotations.euler(values); part.xRot = angles[0]; part.yRot = angles[1]; part.zRot = angles[2];
    }

    void apply(Map<String, ModelPart> bones, String name, float seconds, boolean loop) {
        // name must match a loaded clip.
        Clip clip = clips.get(name);
        // Looping wraps negative times as well: seconds -0.5 on a 2-second clip gives 1.5.
        // Otherwise the time is held within 0 to length.
        float time = loop ? (seconds % clip.length + clip.length) % clip.length : Math.max(0.0F, Math.min(clip.length, seconds));
        for (Channel c : clip.channels) {
            ModelPart part = bones.get(c.bone);
            if (part == null) throw new IllegalStateException("Missing Azure Blade animation bone: " + c.bone);
            int index = 0;
            while (index + 1 < c.times.length && c.times[index + 1] <= time) index++;
            float[] values = c.values[index];
            if (!c.step && index + 1 < c.times.length && time > c.times[index]) {
                float t = (time - c.times[index]) / (c.times[index + 1] - c.times[index]);
                float[] next = c.values[index + 1];
                if (c.path.equals("rotation")) {
                    Quaternionf q = new Quaternionf(values[0], values[1], values[2], values[3]).normalize();
                    // Rotations blend by slerp between normalised quaternions in x, y, z, w order.
                    q.slerp(new Quaternionf(next[0], next[1], next[2], next[3]).normalize(), t);
                    values = new float[] { q.x, q.y, q.z, q.w };
                } else {
                    // The clone keeps the stored keyframe intact. For example, keys 0 and 2 at
                    // times 0 and 1 give 0.5 at time 0.25.
                    values = values.clone();
                    for (int i = 0; i < values.length; i++) values[i] += (next[i] - values[i]) * t;
                }
            }
            // Unknown paths and missing bones are caught only here, when apply runs, not while
            // loading.
            switch (c.path) {
                case "rotation" -> rotation(part, values);
                case "translation" -> { part.x = values[0]; part.y = values[1]; part.z = values[2]; }
                case "scale" -> { part.xScale = values[0]; part.yScale = values[1]; part.zScale = values[2]; }
                default -> throw new IllegalStateException("Unsupported Azure Blade animation channel: " + c.path);
            }
        }
    }
}
