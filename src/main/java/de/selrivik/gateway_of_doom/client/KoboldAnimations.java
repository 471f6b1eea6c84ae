/*
 * Reads a strain's keyframe animations from a classpath JSON resource into named clips, and
 * samples a clip at a given time onto model parts found by bone name. sourceHash keeps the
 * export's source_sha256 so it can be compared with the geometry export. apply writes only the
 * rotation, translation or scale that each channel names, so all other part properties keep
 * whatever they held before.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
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

final class KoboldAnimations {
	private final Map<String, Clip> clips = new LinkedHashMap<>();
	final String sourceHash;

	KoboldAnimations(String strain) {
		try (var input = KoboldAnimations.class.getResourceAsStream("/assets/gateway_of_doom/animations/kobold_" + strain + ".json")) {
			if (input == null) throw new IllegalStateException("Kobold animations are missing");
			var data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			sourceHash = data.get("source_sha256").getAsString();
			for (var entry : data.getAsJsonObject("animations").entrySet()) {
				var clip = entry.getValue().getAsJsonObject();
				var channels = new ArrayList<Channel>();
				for (var element : clip.getAsJsonArray("channels")) {
					var c = element.getAsJsonObject();
					var times = c.getAsJsonArray("times");
					var values = c.getAsJsonArray("values");
					var t = new float[times.size()];
					// Values are sized by the count of times, so each keyframe time pairs with the
					// values entry at the same index.
					var v = new float[times.size()][];
					for (int i = 0; i < t.length; i++) {
						t[i] = times.get(i).getAsFloat();
						v[i] = array(values.get(i).getAsJsonArray());
					}
					// Any interpolation string other than STEP is treated as smooth interpolation.
					channels.add(new Channel(c.get("bone").getAsString(), c.get("path").getAsString(), t, v, c.get("interpolation").getAsString().equals("STEP")));
				}
				clips.put(entry.getKey(), new Clip(clip.get("length").getAsFloat(), channels));
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Kobold animation import failed", exception);
		}
	}

	static float[] array(JsonArray array) {
		var result = new float[array.size()];
		for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
		return result;
	}

	static void rotation(ModelPart part, float[] values) {
		float[] angles = RogueRotations.euler(values);
		part.xRot = angles[0];
		part.yRot = angles[1];
		part.zRot = angles[2];
	}

	void apply(Map<String, ModelPart> bones, String name, float seconds, boolean loop) {
		var clip = clips.get(name);
		// Looping wraps into [0, length) even for negative input: seconds -0.5 with length 2 gives
		// -0.5, then 1.5, then 1.5. A non-looping clip is clamped to [0, length], so it holds its
		// first or last pose.
		float time = loop ? ((seconds % clip.length) + clip.length) % clip.length : Math.max(0, Math.min(clip.length, seconds));
		for (var c : clip.channels) {
			var part = bones.get(c.bone);
			if (part == null) throw new IllegalStateException("Missing Kobold animation bone: " + c.bone);
			// Finds the last keyframe whose time is at or before the sample time: times 0, 1, 2 at
			// time 1.5 give index 1. Before the first key the index stays 0 and that key is held.
			int index = 0;
			while (index + 1 < c.times.length && c.times[index + 1] <= time) index++;
			var values = c.values[index];
			// Blending happens only strictly between two keys; at or past the final key the stored
			// values are used unchanged.
			if (!c.step && index + 1 < c.times.length && time > c.times[index]) {
				float amount = (time - c.times[index]) / (c.times[index + 1] - c.times[index]);
				var next = c.values[index + 1];
				if (c.path.equals("rotation")) {
					// Rotations are stored as x, y, z, w quaternions and are normalised before the
					// spherical interpolation.
					var q = new Quaternionf(values[0], values[1], values[2], values[3]).normalize();
					q.slerp(new Quaternionf(next[0], next[1], next[2], next[3]).normalize(), amount);
					values = new float[]{q.x, q.y, q.z, q.w};
				} else {
					// Cloning first means the linear blend never overwrites the stored keyframe
					// array.
					values = values.clone();
					for (int i = 0; i < values.length; i++) values[i] += (next[i] - values[i]) * amount;
				}
			}
			switch (c.path) {
				case "rotation" -> rotation(part, values);
				case "translation" -> { part.x = values[0]; part.y = values[1]; part.z = values[2]; }
				case "scale" -> { part.xScale = values[0]; part.yScale = values[1]; part.zScale = values[2]; }
				default -> throw new IllegalStateException("Unsupported Kobold animation channel: " + c.path);
			}
		}
	}

	private record Clip(float length, List<Channel> channels) {}

	private record Channel(String bone, String path, float[] times, float[][] values, boolean step) {}
}
