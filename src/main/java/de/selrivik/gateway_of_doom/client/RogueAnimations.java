/*
 * Loads the rogue animation clips from a bundled JSON resource and poses ModelParts from them. The
 * constructor reads each clip's length and channels, where a channel names a bone, a path and
 * keyframe times with value arrays. apply samples one clip at a given time, choosing the keyframe
 * segment and interpolating. It writes translation, rotation or scale straight onto the matching
 * parts, with rotations stored as quaternions and turned into Euler angles through RogueRotations.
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

/** Typed runtime reader for the bundled Skeleton Rogue animation clips. */
final class RogueAnimations {
	/**
	 * Values hold three floats per key for translation and scale and four (x, y, z, w) for
	 * rotation; step is true only when interpolation is exactly "STEP".
	 */
	private record Channel(String bone, String path, float[] times, float[][] values, boolean step) {}
	private record Clip(float length, List<Channel> channels) {}

	private final Map<String, Clip> clips = new LinkedHashMap<>();
	/**
	 * Copied from the file's "source_sha256" field as stored; nothing here computes or checks it.
	 */
	final String sourceHash;

	RogueAnimations() {
		try (InputStream input = RogueAnimations.class.getResourceAsStream(
			"/assets/gateway_of_doom/animations/rogue.json")) {
			if (input == null) throw new IllegalStateException("Skeleton Rogue animations are missing");
			JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			sourceHash = root.get("source_sha256").getAsString();
			for (var entry : root.getAsJsonObject("animations").entrySet()) {
				JsonObject clip = entry.getValue().getAsJsonObject();
				ArrayList<Channel> channels = new ArrayList<>();
				for (JsonElement raw : clip.getAsJsonArray("channels")) {
					JsonObject c = raw.getAsJsonObject();
					JsonArray times = c.getAsJsonArray("times"), values = c.getAsJsonArray("values");
					float[] t = new float[times.size()];
					// One value array is read per time entry, so extra entries in "values" are
					// ignored.
					float[][] v = new float[times.size()][];
					for (int i = 0; i < t.length; i++) {
						t[i] = times.get(i).getAsFloat();
						v[i] = array(values.get(i).getAsJsonArray());
					}
					channels.add(new Channel(c.get("bone").getAsString(), c.get("path").getAsString(),
						t, v, c.get("interpolation").getAsString().equals("STEP")));
				}
				clips.put(entry.getKey(), new Clip(clip.get("length").getAsFloat(), channels));
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Skeleton Rogue animation import failed", exception);
		}
	}

	static float[] array(JsonArray a) { float[] r = new float[a.size()]; for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsFloat(); return r; }

	/** Applies a source quaternion to the part's Euler rotation properties. */
	static void rotation(ModelPart part, float[] q) {
		float[] e = RogueRotations.euler(q);
		part.xRot = e[0]; part.yRot = e[1]; part.zRot = e[2];
	}

	/**
	 * An unknown clip name makes clip null and throws. Looping wraps negative times forward, e.g.
	 * -0.5 s in a 2 s clip becomes 1.5 s, while a non-looping clip clamps to 0..length.
	 */
	void apply(Map<String, ModelPart> bones, String name, float seconds, boolean loop) {
		Clip clip = clips.get(name);
		float time = loop ? (seconds % clip.length + clip.length) % clip.length : Math.max(0.0F, Math.min(clip.length, seconds));
		for (Channel c : clip.channels) {
			ModelPart part = bones.get(c.bone);
			if (part == null) throw new IllegalStateException("Missing rogue animation bone: " + c.bone);
			int k = 0;
			while (k + 1 < c.times.length && c.times[k + 1] <= time) k++;
			float[] a = c.values[k];
			if (!c.step && k + 1 < c.times.length && time > c.times[k]) {
				// The fraction is measured within the current key pair, e.g. keys at 1.0 and 1.5
				// with time 1.2 give 0.4.
				float amount = (time - c.times[k]) / (c.times[k + 1] - c.times[k]), b[] = c.values[k + 1];
				if (c.path.equals("rotation")) {
					// Both quaternions are normalized and slerped, which keeps the blended
					// rotation a unit quaternion.
					var q = new Quaternionf(a[0], a[1], a[2], a[3]).normalize();
					q.slerp(new Quaternionf(b[0], b[1], b[2], b[3]).normalize(), amount);
					a = new float[] {q.x, q.y, q.z, q.w};
				} else {
					// The clone keeps interpolation from overwriting the stored keyframe array.
					a = a.clone();
					for (int i = 0; i < a.length; i++) a[i] += (b[i] - a[i]) * amount;
				}
			}
			switch (c.path) {
				// Values overwrite the part's fields outright rather than adding to the current
				// pose.
				case "translation" -> { part.x = a[0]; part.y = a[1]; part.z = a[2]; }
				case "rotation" -> rotation(part, a);
				case "scale" -> { part.xScale = a[0]; part.yScale = a[1]; part.zScale = a[2]; }
				default -> throw new IllegalStateException("Unsupported rogue animation channel: " + c.path);
			}
		}
	}
}
