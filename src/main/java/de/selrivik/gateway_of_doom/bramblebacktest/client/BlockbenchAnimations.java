/*
 * Loads named animation clips from a JSON resource and poses a rig's model parts from them each
 * frame. Each clip has a duration, a loop flag and, per bone name, a list of evenly spaced
 * ten-float frames. sample turns one bone's track and a time into a Pose by interpolating the two
 * frames around that time. apply starts each bone at idle, blends it toward walk or an action clip
 * by weight, replaces it outright with the death clip while dying, and writes the result into the
 * matching ModelPart. The clips never change after the constructor, and sourceHash lets the
 * geometry loader reject a mismatched rig.
 */
package de.selrivik.gateway_of_doom.bramblebacktest.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class BlockbenchAnimations {
    private record Clip(float duration, boolean loop,
                        Map<String, float[][]> tracks) {
    }

    private final Map<String, Clip> clips = new LinkedHashMap<>();
    final String sourceHash;

    BlockbenchAnimations() {
        try (InputStream input = BlockbenchAnimations.class.getResourceAsStream(
                "/assets/gateway_of_doom/runenwurz_test/runenwurz-animation.json")) {
            if (input == null) {
                throw new IllegalStateException("Blockbench animations missing");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    input, StandardCharsets.UTF_8)).getAsJsonObject();
            sourceHash = root.get("source_sha256").getAsString();
            for (var clipEntry : root.getAsJsonObject("clips").entrySet()) {
                JsonObject source = clipEntry.getValue().getAsJsonObject();
                Map<String, float[][]> tracks = new LinkedHashMap<>();
                for (var trackEntry : source.getAsJsonObject("tracks").entrySet()) {
                    JsonArray rows = trackEntry.getValue().getAsJsonArray();
                    float[][] translated = new float[rows.size()][10];
                    for (int frame = 0; frame < rows.size(); ++frame) {
                        JsonArray row = rows.get(frame).getAsJsonArray();
                        // A row of any length other than ten, or a NaN or infinite value, aborts
                        // the whole load, so sample can always index columns 0-9.
                        if (row.size() != 10) {
                            throw new IllegalArgumentException("Invalid Blockbench pose");
                        }
                        for (int value = 0; value < 10; ++value) {
                            float number = row.get(value).getAsFloat();
                            if (!Float.isFinite(number)) {
                                throw new IllegalArgumentException("Non-finite animation");
                            }
                            translated[frame][value] = number;
                        }
                    }
                    tracks.put(trackEntry.getKey(), translated);
                }
                clips.put(clipEntry.getKey(), new Clip(
                        source.get("duration").getAsFloat(),
                        source.get("loop").getAsBoolean(),
                        tracks));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read Blockbench animations", exception);
        }
    }

    // Each frame holds position (0-2), rotation quaternion (3-6) and scale (7-9).
    private Pose sample(String clipName, String bone, float time, boolean loop) {
        Clip clip = clips.get(clipName);
        float[][] frames = clip.tracks.get(bone);
        Pose result = new Pose();
        // A bone with no track in this clip gets the rest pose, which mix then blends toward.
        if (frames == null) {
            return result;
        }
        // Wraps only when both the caller and the clip ask for looping; the double modulo keeps
        // negative times in range, e.g. time -0.5 with duration 2 gives 1.5.
        if (clip.duration > 0.0F && loop && clip.loop) {
            time = (time % clip.duration + clip.duration) % clip.duration;
        }
        // Maps time onto a fractional frame index across the whole track: with duration 2 and five
        // frames, time 1.75 gives 0.875 × 4 = 3.5, so frames 3 and 4 mix half and half; later
        // times clamp to the last frame, where first and second coincide.
        float position = clip.duration <= 0.0F
                ? 0.0F : Mth.clamp(time / clip.duration, 0.0F, 1.0F) * (frames.length - 1);
        int first = (int) position;
        int second = Math.min(first + 1, frames.length - 1);
        float amount = position - first;
        float[] a = frames[first];
        float[] b = frames[second];
        result.position.set(
                Mth.lerp(amount, a[0], b[0]),
                Mth.lerp(amount, a[1], b[1]),
                Mth.lerp(amount, a[2], b[2]));
        result.scale.set(
                Mth.lerp(amount, a[7], b[7]),
                Mth.lerp(amount, a[8], b[8]),
                Mth.lerp(amount, a[9], b[9]));
        Quaternionf from = new Quaternionf(a[3], a[4], a[5], a[6]).normalize();
        Quaternionf to = new Quaternionf(b[3], b[4], b[5], b[6]).normalize();
        result.rotation.set(from).slerp(to, amount).normalize();
        return result;
    }

    /**
     * Position is added to each part's current offset while rotation and scale are assigned, so
     * parts must be back at their initial pose before every call or offsets pile up.
     */
    void apply(Map<String, ModelPart> bones, RunenwurzRenderer.State state) {
        float walk = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
        String clipName = switch (state.action) {
            case 1 -> "scratch";
            case 2, 4 -> "stomp";
            case 5 -> "awaken";
            default -> "charge";
        };
        float duration = clips.get(clipName).duration;
        // Ticks become seconds at 20 per second.
        float time = state.actionTick / 20.0F;
        // The action fades in over its first 0.12 s and out over its last 0.24 s, e.g. at 0.06 s
        // the weight is smooth(0.5) = 0.5; with no action it is 0.
        float actionWeight = state.action == 0 ? 0.0F : Math.min(
                smooth(time / 0.12F), smooth((duration - time) / 0.24F));
        for (var entry : bones.entrySet()) {
            String name = entry.getKey();
            ModelPart part = entry.getValue();
            Pose pose = sample("idle", name, state.ageInTicks / 20.0F, true);
            if (walk > 0.001F && state.action == 0) {
                // Walk plays only while no action runs, advancing 0.2 s per unit of
                // walkAnimationPos.
                pose.mix(sample("walk", name, state.walkAnimationPos * 0.20F, true), walk);
            }
            if (actionWeight > 0.0F) {
                Pose action = sample(clipName, name, time, false);
                // During ticks 28 to 47 of action 3, leg bones plus LOWER and BOOTY swap the
                // action clip for looped walk at 0.09 s per tick; other bones keep the action
                // clip.
                if (state.action == 3 && state.actionTick >= 28.0F && state.actionTick < 48.0F
                        && (name.contains("LEG") || name.equals("LOWER") || name.equals("BOOTY"))) {
                    action = sample("walk", name, (state.actionTick - 28.0F) * 0.09F, true);
                }
                pose.mix(action, actionWeight);
            }
            if (state.deathTick > 0.0F) {
                // Dying discards idle, walk and action rather than blending with them.
                pose = sample("death", name, state.deathTick / 20.0F, false);
            }
            part.x += pose.position.x;
            part.y += pose.position.y;
            part.z += pose.position.z;
            Vector3f angles = pose.rotation.getEulerAnglesZYX(new Vector3f());
            part.xRot = angles.x;
            part.yRot = angles.y;
            part.zRot = angles.z;
            part.xScale = pose.scale.x;
            part.yScale = pose.scale.y;
            part.zScale = pose.scale.z;
            if (name.equals("h_HEAD") && state.action == 0 && state.deathTick <= 0.0F) {
                // Head look is added only while idle and alive: yaw is clamped to ±30° at half
                // strength, pitch to ±20° at 0.3, so a yaw of 50° adds 15°.
                part.yRot += Mth.clamp(state.yRot, -30.0F, 30.0F)
                        * Mth.DEG_TO_RAD * 0.5F;
                part.xRot += Mth.clamp(state.xRot, -20.0F, 20.0F)
                        * Mth.DEG_TO_RAD * 0.3F;
            }
        }
    }

    /**
     * Smoothstep on a clamped input: 0.25 gives 0.0625 × 2.5 ≈ 0.156, so weights ease in and out.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    private static final class Pose {
        final Vector3f position = new Vector3f();
        final Vector3f scale = new Vector3f(1.0F);
        final Quaternionf rotation = new Quaternionf();

        /**
         * Blends in place: amount 0 keeps this pose, 1 takes other's values.
         */
        void mix(Pose other, float amount) {
            position.lerp(other.position, amount);
            scale.lerp(other.scale, amount);
            rotation.slerp(other.rotation, amount).normalize();
        }
    }
}
