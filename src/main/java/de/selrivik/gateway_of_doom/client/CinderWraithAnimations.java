/*
 * Parses the Cinder Wraith animation JSON once into named clips of keyframed channels and exposes
 * the export hash so geometry can be matched to it. apply wraps or clamps the time and, for each
 * channel, finds the active keyframe. It then blends toward the next keyframe (quaternion slerp
 * for rotation, linear otherwise) unless the channel is STEP, and writes the result onto the named
 * bone. array and rotation are static helpers for turning raw JSON numbers and quaternions into
 * bone values.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;

/** Loads the Cinder Wraith animation clips once and samples them onto model bones. */
final class CinderWraithAnimations {
    /**
     * One keyed property of one bone: values[i] belongs to times[i], and apply's search expects
     * times in ascending order.
     */
    private record Channel(String bone, String path, float[] times, float[][] values, boolean step) {}
    private record Clip(float length, List<Channel> channels) {}
    private final Map<String, Clip> clips = new LinkedHashMap<>();
    /**
     * Read from "source_sha256" so a model can refuse geometry from a different export.
     */
    final String sourceHash;

    CinderWraithAnimations() {
        try (var input = CinderWraithAnimations.class.getResourceAsStream("/assets/gateway_of_doom/animations/cinder_wraith.json")) {
            if (input == null) throw new IllegalStateException("Cinder Wraith animations are missing");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            sourceHash = data.get("source_sha256").getAsString();
            for (var entry : data.getAsJsonObject("animations").entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                var channels = new ArrayList<Channel>();
                for (JsonElement element : clip.getAsJsonArray("channels")) {
                    JsonObject c = element.getAsJsonObject(); JsonArray times = c.getAsJsonArray("times"), values = c.getAsJsonArray("values");
                    // Values are read by the index of times, so each channel needs at least as
                    // many values as times.
                    float[] t = new float[times.size()]; float[][] v = new float[times.size()][];
                    for (int i = 0; i < t.length; i++) { t[i] = times.get(i).getAsFloat(); v[i] = array(values.get(i).getAsJsonArray()); }
                    // Only "STEP" holds values between keys; any other interpolation string is
                    // blended.
                    channels.add(new Channel(c.get("bone").getAsString(), c.get("path").getAsString(), t, v, c.get("interpolation").getAsString().equals("STEP")));
                }
                clips.put(entry.getKey(), new Clip(clip.get("length").getAsFloat(), channels));
            }
        } catch (IOException exception) { throw new IllegalStateException("Cinder Wraith animation import failed", exception); }
    }

    static float[] array(JsonArray array) { float[] result = new float[array.size()]; for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat(); return result; }
    /**
     * Converts a quaternion through RogueRotations.euler into the part's three rotation angles.
     */
    static void rotation(ModelPart part, float[] values) { float[] angles = RogueRotations.euler(values); part.xRot = angles[0]; part.yRot = angles[1]; part.zRot = angles[2]; }

    /** Samples a clip at the given time, either looping it or clamping to its length. */
    void apply(Map<String, ModelPart> bones, String name, float seconds, boolean loop) {
        // When looping, the double modulo maps negative times into range: length 2 and seconds
        // −0.5 give 1.5. Otherwise time is clamped, so seconds 3 becomes 2.
        Clip clip = clips.get(name); float time = loop ? ((seconds % clip.length) + clip.length) % clip.length : Math.max(0, Math.min(clip.length, seconds));
        for (Channel c : clip.channels) {
            // A channel naming a bone absent from the map fails loudly instead of being skipped.
            ModelPart part = bones.get(c.bone); if (part == null) throw new IllegalStateException("Missing Cinder Wraith animation bone: " + c.bone);
            // Linear scan for the last key at or before time; times before the first key stay at
            // index 0.
            int index = 0; while (index + 1 < c.times.length && c.times[index + 1] <= time) index++;
            float[] values = c.values[index];
            // Blending happens only strictly between two keys, so at or before a key its value is
            // used as is, and after the last key that value holds.
            if (!c.step && index + 1 < c.times.length && time > c.times[index]) {
                // Fraction between the two keys: keys at 0.5 and 1.0 with time 0.75 give 0.5.
                float amount = (time - c.times[index]) / (c.times[index + 1] - c.times[index]); float[] next = c.values[index + 1];
                if (c.path.equals("rotation")) {
                    // Both ends are normalized before slerp, so unnormalized keyframe data still
                    // blends as a rotation.
                    Quaternionf q = new Quaternionf(values[0], values[1], values[2], values[3]).normalize();
                    q.slerp(new Quaternionf(next[0], next[1], next[2], next[3]).normalize(), amount);
                    values = new float[]{q.x, q.y, q.z, q.w};
                } else { values = values.clone(); for (int i = 0; i < values.length; i++) values[i] += (next[i] - values[i]) * amount; }
            }
            // The path decides the target: "translation" and "scale" write three components,
            // "rotation" writes a quaternion, and any other path throws.
            switch (c.path) {
                case "rotation" -> rotation(part, values);
                case "translation" -> { part.x = values[0]; part.y = values[1]; part.z = values[2]; }
                case "scale" -> { part.xScale = values[0]; part.yScale = values[1]; part.zScale = values[2]; }
                default -> throw new IllegalStateException("Unsupported Cinder Wraith animation channel: " + c.path);
            }
        }
    }
}
