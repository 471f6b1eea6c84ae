/*
 * Loads the animation clips from a bundled JSON resource once, at construction, and poses model
 * parts from render state on each call to apply. Each track is a list of evenly spaced 10-float
 * frames: position in slots 0 to 2, rotation quaternion as x, y, z, w in slots 3 to 6, and scale
 * in slots 7 to 9. apply chooses an action clip and its playback time from the state, then layers
 * idle, flight, exposed, move and action poses for every part by repeated weighted mixing. A death
 * clip replaces all of that, and the result is written into the ModelPart fields.
 */
package de.selrivik.gateway_of_doom.phoenixtest.client;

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

    private record Clip(float duration, boolean loop, Map<String, float[][]> tracks) {}

    /**
     * Copied from the file's source_sha256 entry.
     */
    final String sourceHash;
    private final Map<String, Clip> clips = new LinkedHashMap<>();

    BlockbenchAnimations() {
        try (InputStream input = BlockbenchAnimations.class.getResourceAsStream(
                "/assets/gateway_of_doom/leerenschwinge_test/leerenschwinge-animation.json")) {
            // A missing resource makes construction fail, not just the later rendering.
            if (input == null) throw new IllegalStateException("Blockbench animations missing");
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            sourceHash = root.get("source_sha256").getAsString();
            for (var clipEntry : root.getAsJsonObject("clips").entrySet()) {
                var clipJson = clipEntry.getValue().getAsJsonObject();
                var tracks = new LinkedHashMap<String, float[][]>();
                for (var track : clipJson.getAsJsonObject("tracks").entrySet()) {
                    var frames = track.getValue().getAsJsonArray();
                    float[][] values = new float[frames.size()][10];
                    for (int i = 0; i < frames.size(); i++) {
                        var frame = frames.get(i).getAsJsonArray();
                        // Any frame without exactly 10 values rejects the whole file.
                        if (frame.size() != 10) throw new IllegalArgumentException("Invalid Blockbench pose");
                        for (int j = 0; j < 10; j++) {
                            float value = frame.get(j).getAsFloat();
                            // Rejecting NaN and infinity here means no interpolation step later
                            // can produce them.
                            if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite animation");
                            values[i][j] = value;
                        }
                    }
                    tracks.put(track.getKey(), values);
                }
                clips.put(clipEntry.getKey(), new Clip(clipJson.get("duration").getAsFloat(), clipJson.get("loop").getAsBoolean(), tracks));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read Blockbench animations", exception);
        }
    }

    /**
     * Returns an identity pose (zero offset, unit scale, no rotation) for a bone the clip does not
     * animate.
     */
    private Pose sample(String name, String bone, float seconds, boolean loop) {
        Clip clip = clips.get(name);
        float[][] frames = clip.tracks.get(bone);
        Pose result = new Pose();
        if (frames == null) return result;
        // The double modulo also wraps negative times. Example: -0.5 s in a 2 s clip becomes 1.5
        // s.
        if (clip.duration > 0.0F && loop && clip.loop) seconds = ((seconds % clip.duration) + clip.duration) % clip.duration;
        // Non-looping time is clamped to the clip's end and mapped over the frame indices.
        // Example: 5 frames, 2 s, 0.75 s gives 0.375 × 4 = 1.5, so frames 1 and 2 are blended at
        // alpha 0.5.
        float frame = clip.duration <= 0.0F ? 0.0F : Mth.clamp(seconds / clip.duration, 0.0F, 1.0F) * (frames.length - 1);
        int a = (int) frame;
        // With a single frame, a and b are both 0, so the pose is constant.
        int b = Math.min(a + 1, frames.length - 1);
        float alpha = frame - a;
        float[] first = frames[a];
        float[] second = frames[b];
        result.position.set(
                Mth.lerp(alpha, first[0], second[0]),
                Mth.lerp(alpha, first[1], second[1]),
                Mth.lerp(alpha, first[2], second[2]));
        result.scale.set(
                Mth.lerp(alpha, first[7], second[7]),
                Mth.lerp(alpha, first[8], second[8]),
                Mth.lerp(alpha, first[9], second[9]));
        // Both quaternions are normalized before the slerp, so unnormalized exported values still
        // blend correctly.
        result.rotation.set(first[3], first[4], first[5], first[6]).normalize()
                .slerp(new Quaternionf(second[3], second[4], second[5], second[6]).normalize(), alpha)
                .normalize();
        return result;
    }

    void apply(Map<String, ModelPart> parts, VoidwingRenderer.State state) {
        // Example: a walk speed of 0.25 gives weight 0.5, and anything from 0.5 upward gives full
        // weight.
        float walk = Mth.clamp(state.walkAnimationSpeed * 2.0F, 0.0F, 1.0F);
        // Action 0 and any unlisted code fall back to the right strike clip; action 0 then gets
        // zero weight below.
        String action = switch (state.action) {
            case 2 -> "end_strike_left";
            case 3 -> "end_nova";
            case 4 -> "end_volley";
            case 5 -> "end_lance";
            case 6 -> "end_dive";
            case 7 -> "end_retreat";
            case 8 -> "end_slam";
            case 9 -> "end_awaken";
            default -> "end_strike_right";
        };
        float duration = clips.get(action).duration;
        float seconds = state.actionTick / 20.0F;
        if (state.action == 4) {
            // Volley time warp: ticks 0 to 34 cover clip ticks 0 to 22, ticks 34 to 74 play at 0.6
            // speed up to 46, then real time. Example: tick 54 gives 34, which is 1.7 s.
            seconds = (state.actionTick < 34 ? state.actionTick * 22.0F / 34.0F
                    : state.actionTick < 74 ? 22.0F + (state.actionTick - 34) * 0.6F
                    : 46.0F + state.actionTick - 74.0F) / 20.0F;
        }
        if (state.action == 5 && state.chargeTicks > 44) {
            // A charge longer than 44 ticks is stretched across the first 2.2 s of the clip.
            // Example: with chargeTicks 88, tick 44 maps to 1.1 s.
            seconds = state.actionTick < state.chargeTicks ? state.actionTick / (float) state.chargeTicks * 2.2F
                    : 2.2F + (state.actionTick - state.chargeTicks) / 20.0F;
        }
        // The dive holds at 0.35 s before its end instead of finishing.
        if (state.action == 6) seconds = Math.min(seconds, duration - 0.35F);
        // The action fades in over 0.12 s and out over the last 0.32 s. Example: at 0.06 s,
        // smooth(0.5) gives a weight of 0.5.
        float actionWeight = state.action == 0 ? 0.0F : Math.min(smooth(seconds / 0.12F), smooth((duration - seconds) / 0.32F));
        for (var entry : parts.entrySet()) {
            String name = entry.getKey();
            ModelPart part = entry.getValue();
            // Each mix moves the pose toward the new layer by its weight, so later layers override
            // earlier ones.
            var pose = sample("end_idle", name, state.ageInTicks / 20.0F, true);
            if (state.flightWeight > 0.001F) {
                pose.mix(sample("end_flight", name, state.ageInTicks / 20.0F, true), state.flightWeight);
            }
            if (state.exposedWeight > 0.001F) {
                pose.mix(sample("end_exposed", name, state.ageInTicks / 20.0F, true), state.exposedWeight);
            }
            // Movement blends only with no action, and is reduced as flight weight rises.
            if (walk > 0.001F && state.action == 0) {
                pose.mix(sample("end_move", name, state.ageInTicks / 20.0F, true),
                        walk * (1.0F - state.flightWeight));
            }
            if (actionWeight > 0.0F) pose.mix(sample(action, name, seconds, false), actionWeight);
            // While flying during volley or lance, arms and wings keep part of the flight pose.
            if (state.flightWeight > 0.001F && (state.action == 4 || state.action == 5) && (
                    name.equals("rightArm") || name.equals("leftArm")
                            || name.equals("bone4") || name.equals("bone9"))) {
                pose.mix(sample("end_flight", name, state.ageInTicks / 20.0F, true), state.flightWeight * 0.55F);
            }
            // Wing bones take the full flight weight, not the partial share given to the arms.
            if (state.flightWeight > 0.001F && (state.action == 4 || state.action == 5)
                    && name.startsWith("endWing")) {
                pose.mix(sample("end_flight", name, state.ageInTicks / 20.0F, true), state.flightWeight);
            }
            // Death replaces every layer outright, with no blending.
            if (state.deathTick > 0.0F) pose = sample("end_death", name, state.deathTick / 20.0F, false);

            // Position is added to the part's current offsets while rotation and scale are
            // overwritten, so each part must hold its rest pose before this call.
            part.x += pose.position.x;
            part.y += pose.position.y;
            part.z += pose.position.z;
            var euler = pose.rotation.getEulerAnglesZYX(new Vector3f());
            part.xRot = euler.x;
            part.yRot = euler.y;
            part.zRot = euler.z;
            part.xScale = pose.scale.x;
            part.yScale = pose.scale.y;
            part.zScale = pose.scale.z;
            // Head look-follow runs only when idle and alive: yaw is capped at 25° × 0.35 = 8.75°
            // and pitch at 15° × 0.3 = 4.5°.
            if (name.equals("head") && state.action == 0 && state.deathTick <= 0.0F) {
                part.yRot += Mth.clamp(state.yRot, -25.0F, 25.0F) * Mth.DEG_TO_RAD * 0.35F;
                part.xRot += Mth.clamp(state.xRot, -15.0F, 15.0F) * Mth.DEG_TO_RAD * 0.3F;
            }
        }
    }

    /**
     * Smoothstep: 0.25 gives 0.15625, and 0.5 gives 0.5.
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
         * Weight 0 keeps this pose and weight 1 replaces it with the other.
         */
        void mix(Pose other, float weight) {
            position.lerp(other.position, weight);
            scale.lerp(other.scale, weight);
            rotation.slerp(other.rotation, weight).normalize();
        }
    }
}
