/*
 * Loads the golem's keyframe clips from a bundled JSON resource once, at construction, and poses
 * ModelParts from them on demand. Each clip is a length plus a list of channels. A channel targets
 * one bone and one path (rotation, translation or scale), with key times that the search in apply
 * expects in ascending order, and one value array per key. apply samples every channel of a named
 * clip at a time in seconds and writes the result straight into the bones. sourceHash lets the
 * geometry loader check that both files come from the same export.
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

final class StoneGolemAnimations {
    /**
     * step is true only for the interpolation string STEP; any other string is treated as
     * interpolated.
     */
    private record Channel(String bone, String path, float[] times, float[][] values, boolean step) {}

    private record Clip(float length, List<Channel> channels) {}

    private final Map<String, Clip> clips = new LinkedHashMap<>();
    final String sourceHash;

    StoneGolemAnimations() {
        // A missing resource or malformed JSON fails the constructor, so no instance exists
        // without its clips.
        try (InputStream input = StoneGolemAnimations.class.getResourceAsStream("/assets/gateway_of_doom/animations/stone_golem.json")) {
            if (input == null) throw new IllegalStateException("Stone Golem animations are missing");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            this.sourceHash = data.get("source_sha256").getAsString();
            for (var entry : data.getAsJsonObject("animations").entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                ArrayList<Channel> channels = new ArrayList<>();
                for (JsonElement element : clip.getAsJsonArray("channels")) {
                    JsonObject c = element.getAsJsonObject();
                    JsonArray times = c.getAsJsonArray("times"), values = c.getAsJsonArray("values");
                    float[] t = new float[times.size()];
                    // There is one value array per key time, so the number of keys follows times
                    // and any extra value entries are ignored.
                    float[][] v = new float[times.size()][];
                    for (int i = 0; i < t.length; i++) {
                        t[i] = times.get(i).getAsFloat();
                        v[i] = array(values.get(i).getAsJsonArray());
                    }
                    channels.add(new Channel(c.get("bone").getAsString(), c.get("path").getAsString(), t, v, c.get("interpolation").getAsString().equals("STEP")));
                }
                clips.put(entry.getKey(), new Clip(clip.get("length").getAsFloat(), channels));
            }
        } catch (IOException exception) { throw new IllegalStateException("Stone Golem animation import failed", exception); }
    }

    static float[] array(JsonArray array) {
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
        return result;
    }

    /**
     * The values are read as a quaternion and turned into three angles by RogueRotations; all
     * three rotations of the part are overwritten.
     */
    static void rotation(ModelPart part, float[] values) {
        float[] angles = RogueRotations.euler(values);
        part.xRot = angles[0];
        part.yRot = angles[1];
        part.zRot = angles[2];
    }

    void apply(Map<String, ModelPart> bones, String name, float seconds, boolean loop) {
        Clip clip = clips.get(name);
        // Looping wraps the time into [0, length) even for negative input: -0.5 s in a 2 s clip
        // gives 1.5. One-shot clips clamp instead, so they hold the first or last pose outside
        // their range.
        float time = loop ? ((seconds % clip.length) + clip.length) % clip.length : Math.max(0.0F, Math.min(clip.length, seconds));
        for (Channel c : clip.channels) {
            ModelPart part = bones.get(c.bone);
            if (part == null) throw new IllegalStateException("Missing golem animation bone: " + c.bone);
            int index = 0;
            while (index + 1 < c.times.length && c.times[index + 1] <= time) index++;
            float[] values = c.values[index];
            // Blending needs a later key and a time strictly past the current key. Because the
            // search stops only when the next key is later than time, the divisor below is always
            // positive, even with duplicate key times. In the example, amount is 0.5.
            if (!c.step && index + 1 < c.times.length && time > c.times[index]) {
                float amount = (time - c.times[index]) / (c.times[index + 1] - c.times[index]);
                float[] next = c.values[index + 1];
                if (c.path.equals("rotation")) {
                    // Rotations are normalized and slerped as x, y, z, w quaternions, so the
                    // blended value stays a unit rotation.
                    Quaternionf q = new Quaternionf(values[0], values[1], values[2], values[3]).normalize();
                    q.slerp(new Quaternionf(next[0], next[1], next[2], next[3]).normalize(), amount);
                    values = new float[] { q.x, q.y, q.z, q.w };
                } else {
                    // The array is cloned so the in-place blend does not change the stored
                    // keyframe.
                    values = values.clone();
                    for (int i = 0; i < values.length; i++) values[i] += (next[i] - values[i]) * amount;
                }
            }
            switch (c.path) {
                case "rotation" -> rotation(part, values);
                // Translation sets the part offset directly, replacing the base offset rather than
                // adding to it.
                case "translation" -> { part.x = values[0]; part.y = values[1]; part.z = values[2]; }
                case "scale" -> { part.xScale = values[0]; part.yScale = values[1]; part.zScale = values[2]; }
                default -> throw new IllegalStateException("Unsupported rogue animation channel: " + c.path);
            }
        }
    }
}
