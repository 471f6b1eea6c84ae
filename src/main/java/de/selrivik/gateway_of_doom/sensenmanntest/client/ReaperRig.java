/*
 * Loads a skinned character rig, part of whose mesh is driven by a cloth simulation, from bundled
 * JSON and binary resources, and poses it each frame. The parsed data is built once into an Assets
 * object that every rig shares, while each rig keeps its own pose: ten floats per bone, holding
 * translation, quaternion and scale. Callers first fill the pose with start or locomotion, may
 * then layer blend, hover, weaponArm, trackHead and actionCloth on top, and end with finish.
 * finish builds world matrices for the active bones, hands them to the cloth, and writes skinned
 * rigid vertices plus cloth positions and normals into the array that vertices() returns.
 * matrices() fills in the remaining bones on demand. Every step reuses scratch objects held in the
 * instance, so calls on one rig must not overlap.
 */
package de.selrivik.gateway_of_doom.sensenmanntest.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ReaperRig {
    /**
     * One animation track for one bone. offset selects the translation (0), rotation (3) or scale
     * (7) slot inside the bone's ten-float block. width is 4 for rotation and 3 otherwise, and
     * values holds width floats per key, parallel to times.
     */
    private record Channel(int bone, int offset, int width, float[] times, float[] values, boolean step) {
    }

    /**
     * Channels are applied in array order, so a later channel for the same bone and slot
     * overwrites an earlier one.
     */
    private record Clip(float duration, boolean loop, Channel[] channels) {
    }

    /**
     * Key used to merge rigid vertices. It stores raw float bits, so equality is exact bitwise:
     * 0.0 and -0.0 are different keys, and equal coordinates on different bones stay separate.
     */
    private record RigidPoint(int bone, int x, int y, int z) {
    }

    /**
     * Parsed rig data. Its fields are assigned only in the constructor, which validates each
     * resource and throws IllegalStateException on any mismatch.
     */
    private static final class Assets {
        final JsonObject cloth;
        /**
         * parents is indexed by bone. joints and clothIds are indexed by vertex. quads holds four
         * vertex indices per face, and emissiveQuads uses the same four-per-face layout.
         */
        final int[] parents, joints, clothIds, quads, emissiveQuads;
        /**
         * bind holds ten floats per bone: offset in slots 0-2, quaternion xyzw in 3-6, scale in
         * 7-9. vertices holds eight floats per vertex: position in 0-2 and normal in 5-7. Slots
         * 3-4 are copied into the posed output and never read here.
         */
        final float[] bind, vertices;
        /**
         * The Refs arrays give, per vertex, a float offset (slot times 3) into the rig's skinned
         * position and normal arrays. rigidPositions and rigidNormals list one representative
         * vertex index for each unique slot.
         */
        final int[] rigidPositionRefs, rigidNormalRefs, rigidPositions, rigidNormals;
        /**
         * Per-vertex index into one combined list in which the unique rigid slots come first and
         * cloth particles follow.
         */
        final int[] drawPositionRefs, drawNormalRefs;
        /**
         * active marks the bones whose matrices finish computes every frame. normalBones marks the
         * bones that skin at least one vertex and therefore need a normal matrix.
         */
        final boolean[] active, normalBones;
        /**
         * Active bone indices in ascending order, so each parent comes before its children.
         */
        final int[] activeBones;
        final Map<String, Integer> names = new HashMap<>();
        final Map<String, Clip> clips = new HashMap<>();
        /**
         * Bone indices resolved by name. A missing name makes names.get return null, and unboxing
         * that into an int throws NullPointerException.
         */
        final int head, body, hips, upperBody, leftLeg, leftHip, leftKnee, leftFoot;
        final int rightLeg, rightHip, rightKnee, rightFoot;
        final int weaponUpper, weaponElbow, weaponHand;

        Assets() {
            JsonObject geometry = read("sensenmann.json");
            JsonObject animation = read("sensenmann-animation.json");
            // The geometry and animation exports must carry the same source_sha256 string,
            // otherwise loading stops.
            if (!geometry.get("source_sha256").getAsString().equals(animation.get("source_sha256").getAsString()))
                throw new IllegalStateException("Reaper geometry/animation export mismatch");
            JsonArray boneList = geometry.getAsJsonArray("bones");
            parents = new int[boneList.size()];
            bind = new float[boneList.size() * 10];
            for (int index = 0; index < boneList.size(); index++) {
                JsonObject bone = boneList.get(index).getAsJsonObject();
                names.put(bone.get("name").getAsString(), index);
                parents[index] = bone.get("parent").getAsInt();
                // A parent must come before its child, so bone 0 needs a negative parent. This
                // ordering lets one forward pass build world matrices and one backward pass
                // propagate active flags.
                if (parents[index] >= index) throw new IllegalStateException("Reaper bone order");
                // Fills the bone's ten-float bind block: offset at 0, quaternion at 3, scale at 7.
                copy(bone.getAsJsonArray("offset"), bind, index * 10);
                copy(bone.getAsJsonArray("quaternion"), bind, index * 10 + 3);
                copy(bone.getAsJsonArray("scale"), bind, index * 10 + 7);
            }
            head = geometry.get("head_bone").getAsInt();
            cloth = geometry.getAsJsonObject("cloth");
            body = names.get("rig_3_All_332");
            hips = names.get("rig_544_Bot_330");
            upperBody = names.get("rig_9_Ctop_243");
            weaponUpper = names.get("rig_105_legtop7_125");
            weaponElbow = names.get("rig_109_legtop8_124");
            weaponHand = names.get("rig_119_Hand2_111");
            leftLeg = names.get("rig_548_Leg2_261");
            leftHip = names.get("rig_549_legtop_260");
            leftKnee = names.get("rig_553_legtop2_259");
            leftFoot = names.get("rig_584_bone7_258");
            rightLeg = names.get("rig_588_Leg3_277");
            rightHip = names.get("rig_589_legtop3_276");
            rightKnee = names.get("rig_593_legtop4_275");
            rightFoot = names.get("rig_624_bone6_274");
            for (Map.Entry<String, JsonElement> entry : animation.getAsJsonObject("animations").entrySet()) {
                JsonObject clip = entry.getValue().getAsJsonObject();
                List<Channel> channels = new ArrayList<>();
                for (JsonElement element : clip.getAsJsonArray("channels")) {
                    JsonObject raw = element.getAsJsonObject();
                    String path = raw.get("path").getAsString();
                    // Maps the channel path onto the slot offset inside a bone's ten-float block.
                    // Any other path aborts loading.
                    int offset = switch (path) {
                        case "translation" -> 0;
                        case "rotation" -> 3;
                        case "scale" -> 7;
                        default -> throw new IllegalStateException(path);
                    };
                    int width = offset == 3 ? 4 : 3;
                    JsonArray rawTimes = raw.getAsJsonArray("times");
                    JsonArray rawValues = raw.getAsJsonArray("values");
                    float[] times = new float[rawTimes.size()];
                    // Keys are flattened, so key k starts at k * width.
                    float[] values = new float[rawValues.size() * width];
                    copy(rawTimes, times, 0);
                    for (int key = 0; key < rawValues.size(); key++)
                        copy(rawValues.get(key).getAsJsonArray(), values, key * width);
                    // The bone name must exist. Interpolation counts as step only when it is
                    // exactly "STEP"; otherwise keys are interpolated (slerp for rotation).
                    channels.add(new Channel(names.get(raw.get("bone").getAsString()), offset, width, times,
                            values, raw.has("interpolation") && raw.get("interpolation").getAsString().equals("STEP")));
                }
                clips.put(entry.getKey(), new Clip(clip.get("length").getAsFloat(), clip.get("loop").getAsBoolean(),
                        channels.toArray(Channel[]::new)));
            }
            // Binary layout, little-endian: magic int, bone count, vertex count, quad count, then
            // per vertex eight floats, a joint int and a cloth id int, then four index ints per
            // quad. For example, 100 vertices and 50 quads take 16 + 4000 + 800 = 4816 bytes.
            try (InputStream input = ReaperRig.class.getResourceAsStream(
                    "/assets/gateway_of_doom/sensenmann_test/sensenmann-mesh.bin")) {
                if (input == null) throw new IllegalStateException("Reaper mesh missing");
                ByteBuffer mesh = ByteBuffer.wrap(input.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                // Both the magic and the bone count must match. Data that is too short throws
                // BufferUnderflowException rather than IllegalStateException.
                if (mesh.getInt() != 0x31524447 || mesh.getInt() != boneList.size()) throw new IllegalStateException("Reaper mesh header mismatch");
                int vertexCount = mesh.getInt(), quadCount = mesh.getInt();
                vertices = new float[vertexCount * 8];
                joints = new int[vertexCount];
                clothIds = new int[vertexCount];
                quads = new int[quadCount * 4];
                for (int index = 0; index < vertexCount; index++) {
                    for (int offset = 0; offset < 8; offset++) vertices[index * 8 + offset] = mesh.getFloat();
                    joints[index] = mesh.getInt();
                    // A negative cloth id marks a rigid vertex. A non-negative id names the cloth
                    // particle that drives the vertex.
                    clothIds[index] = mesh.getInt();
                    if (joints[index] < 0 || joints[index] >= boneList.size()) throw new IllegalStateException("Reaper mesh bone");
                }
                for (int index = 0; index < quads.length; index++) {
                    quads[index] = mesh.getInt();
                    if (quads[index] < 0 || quads[index] >= vertexCount) throw new IllegalStateException("Reaper mesh index");
                }
                // The file must end exactly after the last index.
                if (mesh.hasRemaining()) throw new IllegalStateException("Reaper mesh trailing data");
            } catch (IOException exception) {
                throw new IllegalStateException("Reaper mesh", exception);
            }
            // Layout: magic int, count, then count vertex indices. The count must be a multiple of
            // four and no larger than the full quad index list.
            try (InputStream input = ReaperRig.class.getResourceAsStream(
                    "/assets/gateway_of_doom/sensenmann_test/sensenmann-emissive-indices.bin")) {
                if (input == null) throw new IllegalStateException("Reaper emissive indices missing");
                ByteBuffer emissive = ByteBuffer.wrap(input.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                if (emissive.getInt() != 0x31454752) throw new IllegalStateException("Reaper emissive header mismatch");
                int count = emissive.getInt();
                if (count < 0 || count % 4 != 0 || count > quads.length) throw new IllegalStateException("Reaper emissive count");
                emissiveQuads = new int[count];
                for (int index = 0; index < count; index++) {
                    emissiveQuads[index] = emissive.getInt();
                    // Each emissive index is checked against the vertex count, which is the length
                    // of joints.
                    if (emissiveQuads[index] < 0 || emissiveQuads[index] >= joints.length)
                        throw new IllegalStateException("Reaper emissive index");
                }
                if (emissive.hasRemaining()) throw new IllegalStateException("Reaper emissive trailing data");
            } catch (IOException exception) {
                throw new IllegalStateException("Reaper emissive mesh", exception);
            }
            // Rigid vertices that share a bone and have bitwise-equal positions get one skinned
            // slot, so finish transforms each unique position only once. Normals are merged
            // independently. Cloth vertices are skipped and keep ref 0, which is never read for
            // them.
            rigidPositionRefs = new int[joints.length];
            rigidNormalRefs = new int[joints.length];
            // There is at most one new slot per vertex, so arrays of vertex-count length cannot
            // overflow.
            int[] positionStarts = new int[joints.length], normalStarts = new int[joints.length];
            HashMap<RigidPoint, Integer> positions = new HashMap<>(), normals = new HashMap<>();
            int positionCount = 0, normalCount = 0;
            for (int index = 0; index < joints.length; index++) {
                if (clothIds[index] >= 0) continue;
                int base = index * 8;
                RigidPoint position = new RigidPoint(joints[index], Float.floatToRawIntBits(vertices[base]),
                        Float.floatToRawIntBits(vertices[base + 1]), Float.floatToRawIntBits(vertices[base + 2]));
                RigidPoint normal = new RigidPoint(joints[index], Float.floatToRawIntBits(vertices[base + 5]),
                        Float.floatToRawIntBits(vertices[base + 6]), Float.floatToRawIntBits(vertices[base + 7]));
                Integer positionSlot = positions.get(position);
                if (positionSlot == null) {
                    positionSlot = positionCount;
                    positions.put(position, positionCount);
                    // The first vertex seen with a given key becomes that slot's representative,
                    // the one finish reads.
                    positionStarts[positionCount++] = index;
                }
                Integer normalSlot = normals.get(normal);
                if (normalSlot == null) {
                    normalSlot = normalCount;
                    normals.put(normal, normalCount);
                    normalStarts[normalCount++] = index;
                }
                // Stored as slot times 3, so finish can index the float triples directly.
                rigidPositionRefs[index] = positionSlot * 3;
                rigidNormalRefs[index] = normalSlot * 3;
            }
            rigidPositions = Arrays.copyOf(positionStarts, positionCount);
            rigidNormals = Arrays.copyOf(normalStarts, normalCount);
            drawPositionRefs = new int[joints.length];
            drawNormalRefs = new int[joints.length];
            for (int index = 0; index < joints.length; index++) {
                // For example, with 120 unique rigid positions a vertex with cloth id 5 maps to
                // 125, while a rigid vertex whose ref is 27 maps to slot 9.
                drawPositionRefs[index] = clothIds[index] >= 0 ? positionCount + clothIds[index] : rigidPositionRefs[index] / 3;
                drawNormalRefs[index] = clothIds[index] >= 0 ? normalCount + clothIds[index] : rigidNormalRefs[index] / 3;
            }
            // A bone is marked active if it is the head, the cloth waist, a skinning bone, a
            // leg-box bone, either end of a capsule, or the first entry of any cloth influence.
            active = new boolean[parents.length];
            normalBones = new boolean[parents.length];
            active[head] = true;
            active[cloth.get("waist").getAsInt()] = true;
            for (int bone : joints) active[bone] = normalBones[bone] = true;
            for (JsonElement element : cloth.getAsJsonArray("leg_boxes"))
                active[element.getAsJsonObject().get("bone").getAsInt()] = true;
            for (JsonElement element : cloth.getAsJsonArray("capsules"))
                for (int index = 0; index < 2; index++) active[element.getAsJsonArray().get(index).getAsInt()] = true;
            for (JsonElement element : cloth.getAsJsonArray("points")) {
                JsonObject point = element.getAsJsonObject();
                if (!point.has("influences")) continue;
                for (JsonElement influence : point.getAsJsonArray("influences"))
                    active[influence.getAsJsonArray().get(0).getAsInt()] = true;
            }
            // Walking from the highest index down marks every ancestor in one pass, because a
            // parent always has a lower index. For example, if bone 9 is active with parent 4,
            // whose parent is 1, index 9 marks 4 and later index 4 marks 1.
            for (int index = parents.length - 1; index >= 0; index--)
                if (active[index] && parents[index] >= 0) active[parents[index]] = true;
            // Ascending order matters: boneMatrix multiplies by the parent's world matrix, which
            // must already be built.
            int[] order = new int[parents.length];
            int next = 0;
            for (int index = 0; index < parents.length; index++) if (active[index]) order[next++] = index;
            activeBones = Arrays.copyOf(order, next);
        }
    }

    /**
     * Holder class. The JVM runs its initializer once, on first access, so every rig shares one
     * Assets. If that initializer throws, it surfaces as ExceptionInInitializerError, and later
     * accesses fail with NoClassDefFoundError.
     */
    private static final class Shared {
        static final Assets DATA = new Assets();
    }

    private final Assets data = Shared.DATA;
    /**
     * pose is the working local pose and sampled is scratch space for blend. posed is the output
     * vertex array. idleRest holds the first frame of the idle clip and is the base for
     * locomotion.
     */
    private final float[] pose = data.bind.clone(), sampled = data.bind.clone();
    private final float[] posed = data.vertices.clone(), idleRest = data.bind.clone();
    private final Matrix4f[] world = new Matrix4f[data.parents.length];
    private final Matrix3f[] normals = new Matrix3f[data.parents.length];
    /**
     * Scratch quaternions reused by sample, mix and the pitch helpers, so none of them may be
     * called while another is using them.
     */
    private final Quaternionf rotation = new Quaternionf(), next = new Quaternionf();
    private final Quaternionf armUpper = new Quaternionf(), armFore = new Quaternionf();
    private final Quaternionf armGrip = new Quaternionf(), armIdeal = new Quaternionf();
    private final Quaternionf armAim = new Quaternionf(), armDelta = new Quaternionf();
    private final Vector3f armWrist = new Vector3f(), armDirection = new Vector3f();
    private final Vector3f armPole = new Vector3f(), armDesired = new Vector3f();
    private final Vector3f armElbow = new Vector3f(), armUpperDir = new Vector3f();
    private final Vector3f armForeDir = new Vector3f(), armAxis = new Vector3f();
    private final Vector3f armDepth = new Vector3f(), armHandOffset = new Vector3f();
    private final Vector3f armHandAxis = new Vector3f();
    private final Matrix3f armBasis = new Matrix3f();
    private final Matrix4f armGripLocal = new Matrix4f();
    private final Matrix4f armUpperMatrix = new Matrix4f();
    private final Matrix4f armForeMatrix = new Matrix4f();
    /**
     * Set when weaponArm completes a solve and cleared by start, blend and locomotion. While it is
     * set, boneMatrix builds the hand's world matrix from the stored grip transform.
     */
    private boolean correctedGrip;
    private final Vector3f point = new Vector3f(), normal = new Vector3f();
    private final Vector3f edgeA = new Vector3f(), edgeB = new Vector3f();
    private final ReaperCloth cloth = new ReaperCloth(data.cloth, data.bind, data.parents);
    /**
     * clothNormals accumulates face normals per particle. clothWorld holds particle positions
     * after the waist transform.
     */
    private final float[] clothNormals = new float[cloth.size() * 3], clothWorld = new float[cloth.size() * 3];
    private final boolean[] clothNormalValid = new boolean[cloth.size()];
    private final float[] rigidPositions = new float[data.rigidPositions.length * 3];
    private final float[] rigidNormals = new float[data.rigidNormals.length * 3];
    /**
     * clothFaces holds the start offsets of quads that touch at least one cloth vertex.
     * glowIndices is the index list used for emissive drawing.
     */
    private final int[] clothFaces, glowIndices;

    ReaperRig() {
        // Needs an "idle" clip; without one, sample throws NullPointerException. No wrapping is
        // applied at time 0.
        sample("idle", 0.0F, false, idleRest);
        // Only emissive quads are used when the texture loaded through the resource manager
        // matches the fixed SHA-256 digest. Any other content, or a read failure, uses every quad.
        glowIndices = defaultEmissiveTexture() ? data.emissiveQuads : data.quads;
        for (int index = 0; index < world.length; index++) {
            world[index] = new Matrix4f();
            normals[index] = new Matrix3f();
        }
        // Two passes, counting and then filling, so clothFaces is sized exactly.
        int faceCount = 0;
        for (int index = 0; index < data.quads.length; index += 4) if (hasClothVertex(index)) faceCount++;
        clothFaces = new int[faceCount];
        for (int index = 0, face = 0; index < data.quads.length; index += 4)
            if (hasClothVertex(index)) clothFaces[face++] = index;
    }

    /**
     * face is a start offset into quads, not a face number.
     */
    private boolean hasClothVertex(int face) {
        for (int index = 0; index < 4; index++) if (data.clothIds[data.quads[face + index]] >= 0) return true;
        return false;
    }

    /**
     * Parses the resource as UTF-8 JSON. A missing resource throws IllegalStateException, as does
     * Gson's getAsJsonObject when the root is not an object.
     */
    private static JsonObject read(String file) {
        try (InputStream input = ReaperRig.class.getResourceAsStream("/assets/gateway_of_doom/sensenmann_test/" + file)) {
            if (input == null) throw new IllegalStateException("Reaper asset missing: " + file);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException(file, exception);
        }
    }

    /**
     * Rejects NaN and infinities, and writes as many floats as the JSON array holds, starting at
     * offset.
     */
    private static void copy(JsonArray input, float[] output, int offset) {
        for (int index = 0; index < input.size(); index++) {
            float value = input.get(index).getAsFloat();
            if (!Float.isFinite(value)) throw new IllegalStateException("Non-finite Reaper data");
            output[offset + index] = value;
        }
    }

    /**
     * An unknown clip name throws NullPointerException.
     */
    float duration(String clipName) { return data.clips.get(clipName).duration; }
    /**
     * Returns the live array, which every call to finish overwrites.
     */
    float[] vertices() { return posed; }
    int[] positionRefs() { return data.drawPositionRefs; }
    int[] normalRefs() { return data.drawNormalRefs; }
    /**
     * Rigid vertices always report true. A cloth vertex reports true only if the last finish
     * produced a non-degenerate accumulated normal for its particle.
     */
    boolean sharedNormal(int vertex) { int id = data.clothIds[vertex]; return id < 0 || clothNormalValid[id]; }
    int[] indices() { return data.quads; }
    /**
     * Catches every exception, including the NoSuchElementException from orElseThrow when the
     * texture is missing, and returns false.
     */
    private static boolean defaultEmissiveTexture() {
        try (InputStream input = Minecraft.getInstance().getResourceManager().getResource(Identifier.fromNamespaceAndPath(
                "gateway_of_doom", "sensenmann_test/sensenmann-emissive.png")).orElseThrow().open()) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input.readAllBytes()))
                    .equals("1fe51c5ba9616df4fdaad0732ce33114361a671ffe06fba0213c593d9ae16d16");
        } catch (Exception ignored) {
            return false;
        }
    }
    int[] emissiveIndices() { return glowIndices; }

    /**
     * Builds the world matrices of inactive bones, which finish skips. Ascending order means any
     * inactive parent is built earlier in this loop. Active parents come from the last finish, so
     * call this after finish.
     */
    Matrix4f[] matrices() { for (int index = 0; index < world.length; index++) if (!data.active[index]) boneMatrix(index); return world; }
    float[] clothPositions() { return cloth.positions(); }

    private void sample(String clipName, float seconds, boolean wrap, float[] target) { sample(clipName, seconds, wrap, target, false); }
    /**
     * Resets target to bind first, so bones without channels stay in the bind pose.
     */
    private void sample(String clipName, float seconds, boolean wrap, float[] target, boolean smoothLocomotion) {
        System.arraycopy(data.bind, 0, target, 0, target.length);
        Clip clip = data.clips.get(clipName);
        if (wrap && clip.loop && clip.duration > 0.0F)
            seconds = (seconds % clip.duration + clip.duration) % clip.duration;
        for (Channel channel : clip.channels) {
            float time = seconds;
            if (smoothLocomotion && clipName.equals("run") && channel.times.length == 3 && channel.offset == 3) {
                float phase = seconds / clip.duration;
                time = phase < 0.5F ? lerp(phase * 2.0F, channel.times[0], channel.times[1])
                        : lerp((phase - 0.5F) * 2.0F, channel.times[1], channel.times[2]);
            }
            // Binary search for the last key whose time is at or below the sample time, or key 0
            // if the time is earlier. The rounded-up midpoint keeps the loop from stalling when
            // low equals middle. For example, times [0,1,2] at 1.5: middle 1 sets low=1, middle 2
            // sets high=1, giving 1.
            int low = 0, high = channel.times.length - 1;
            while (low < high) {
                int middle = (low + high + 1) / 2;
                if (channel.times[middle] <= time) low = middle;
                else high = middle - 1;
            }
            // At the last key first equals last, so the value holds at that key.
            int first = low, last = Math.min(first + 1, channel.times.length - 1);
            // Weight is 0 for a single key, before the first key, or on step channels. For
            // example, keys at 1 and 2 sampled at 1.5 give 0.5.
            float weight = last == first || time <= channel.times[0] || channel.step ? 0.0F
                    : clamp((time - channel.times[first]) / (channel.times[last] - channel.times[first]), 0.0F, 1.0F);
            if (smoothLocomotion) weight = weight * weight * (3.0F - 2.0F * weight);
            int result = channel.bone * 10 + channel.offset;
            // Both keys are normalized before slerp, so quaternions exported without normalization
            // still blend correctly.
            if (channel.offset == 3) {
                rotation.set(channel.values[first * 4], channel.values[first * 4 + 1], channel.values[first * 4 + 2],
                        channel.values[first * 4 + 3]).normalize();
                next.set(channel.values[last * 4], channel.values[last * 4 + 1], channel.values[last * 4 + 2],
                        channel.values[last * 4 + 3]).normalize();
                rotation.slerp(next, weight).normalize();
                target[result] = rotation.x;
                target[result + 1] = rotation.y;
                target[result + 2] = rotation.z;
                target[result + 3] = rotation.w;
            } else for (int component = 0; component < channel.width; component++)
                target[result + component] = lerp(weight, channel.values[first * channel.width + component],
                        channel.values[last * channel.width + component]);
        }
    }

    /**
     * Replaces the whole pose with the clip sample and drops any earlier grip correction.
     */
    void start(String clipName, float seconds, boolean loop) {
        correctedGrip = false;
        sample(clipName, seconds, loop, pose);
    }
    void blend(String clipName, float seconds, boolean loop, float weight) {
        // Weight 0 or less leaves both the pose and correctedGrip untouched.
        if (weight <= 0.0F) return;
        sample(clipName, seconds, loop, sampled);
        correctedGrip = false;
        mix(pose, sampled, weight);
    }
    /**
     * Lerps translation and scale and slerps rotation for each bone. The loop bound comes from
     * pose, which has the same length as sampled.
     */
    private void mix(float[] output, float[] input, float weight) {
        for (int bone = 0; bone < pose.length; bone += 10) {
            for (int component = 0; component < 3; component++) {
                output[bone + component] = lerp(weight, output[bone + component], input[bone + component]);
                output[bone + 7 + component] = lerp(weight, output[bone + 7 + component], input[bone + 7 + component]);
            }
            rotation.set(output[bone + 3], output[bone + 4], output[bone + 5], output[bone + 6]);
            next.set(input[bone + 3], input[bone + 4], input[bone + 5], input[bone + 6]);
            rotation.slerp(next, weight).normalize();
            output[bone + 3] = rotation.x;
            output[bone + 4] = rotation.y;
            output[bone + 5] = rotation.z;
            output[bone + 6] = rotation.w;
        }
    }
    void locomotion(float totalTime, float gaitSeconds, float weight, float sprintAmount) {
        correctedGrip = false;
        // Builds the pose from the idle rest frame rather than from a clip. Clamping keeps sprint
        // and weight in 0..1, and NaN passes through clamp.
        System.arraycopy(idleRest, 0, pose, 0, pose.length);
        float sprint = clamp(sprintAmount, 0.0F, 1.0F);
        weight = clamp(weight, 0.0F, 1.0F);
        int body = data.body * 10;
        // Body height goes back to bind, and body rotation is rebuilt from bind and tilted about
        // X. For example, weight 1 and sprint 1 give lean 1.25 and tilt 0.0325 rad.
        pose[body + 1] = data.bind[body + 1];
        float lean = weight * (1.0F + 0.25F * sprint);
        float tilt = 0.026F * lean;
        rotation.set(data.bind[body + 3], data.bind[body + 4], data.bind[body + 5], data.bind[body + 6])
                .rotateX(tilt).normalize();
        pose[body + 3] = rotation.x;
        pose[body + 4] = rotation.y;
        pose[body + 5] = rotation.z;
        pose[body + 6] = rotation.w;
        // These pitches compound onto the idle-derived rotations. The upper body gets -6 degrees
        // plus 0.075 * lean.
        pitchDelta(cloth.waist(), (float) Math.toRadians(6.0));
        pitchDelta(data.upperBody, -(float) Math.toRadians(6.0) + 0.075F * lean);
        // pitch replaces the hips bone with bind values plus this X rotation, discarding the idle
        // sample for that bone.
        pitch(data.hips, 0.11F * lean);
        glideLeg(data.leftLeg, data.leftHip, data.leftKnee, data.leftFoot, lean, tilt);
        glideLeg(data.rightLeg, data.rightHip, data.rightKnee, data.rightFoot, lean, tilt);
        cloth.glide(totalTime, weight, sprint);
    }
    void hover(float totalTime, float weight) {
        // Subtracts from the body bone's local Y translation in place, so it must follow the pose
        // base call, and calling it twice doubles the drop. At weight 1 and totalTime 0 the drop
        // is 3.8.
        pose[data.body * 10 + 1] -= (3.8F + 0.28F * (float) Math.sin(totalTime * 1.15F)) * clamp(weight, 0.0F, 1.0F);
    }
    void actionCloth(float weight) { cloth.actionWeight(weight); }
    void weaponArm(float weight) {
        weight = clamp(weight, 0.0F, 1.0F);
        // Two-bone solve that keeps the hand's transform fixed relative to the upper arm's parent
        // and moves the elbow toward a preferred direction. Near-zero weight returns without
        // change.
        if (weight < 0.00001F) return;
        int upper = data.weaponUpper * 10, elbow = data.weaponElbow * 10, grip = data.weaponHand * 10;
        float upperLength = pose[elbow + 1];
        armHandOffset.set(pose[grip], pose[grip + 1], pose[grip + 2]);
        float forearmLength = armHandOffset.length();
        // The solve needs positive lengths and an elbow offset lying purely along the upper bone's
        // local Y. Otherwise the pose is left unchanged.
        if (upperLength <= 0.0F || forearmLength <= 0.0F || Math.abs(pose[elbow]) + Math.abs(pose[elbow + 2])
                > 0.00001F) return;

        // armFore becomes upper times fore, the forearm orientation in the space of the upper
        // arm's parent. armGrip becomes the hand orientation in that same space, which is used
        // later to restore it.
        armUpper.set(pose[upper + 3], pose[upper + 4], pose[upper + 5], pose[upper + 6]).normalize();
        armFore.set(pose[elbow + 3], pose[elbow + 4], pose[elbow + 5], pose[elbow + 6]).normalize();
        armUpper.mul(armFore, armFore);
        armGrip.set(pose[grip + 3], pose[grip + 4], pose[grip + 5], pose[grip + 6]).normalize();
        armFore.mul(armGrip, armGrip);

        // Chains the local transforms starting from the upper arm's parent space. armGripLocal
        // keeps the original hand transform, and elbow and wrist are taken relative to the
        // shoulder pivot.
        armUpperMatrix.identity();
        appendArmTransform(armUpperMatrix, upper);
        armForeMatrix.set(armUpperMatrix);
        appendArmTransform(armForeMatrix, elbow);
        armGripLocal.set(armForeMatrix);
        appendArmTransform(armGripLocal, grip);
        armForeMatrix.getTranslation(armElbow).sub(pose[upper], pose[upper + 1], pose[upper + 2]);
        armGripLocal.getTranslation(armWrist).sub(pose[upper], pose[upper + 1], pose[upper + 2]);

        // Lengths are measured from the matrices, so bone scale is included. upperLength above
        // served only for the early check.
        float firstLength = armElbow.length();
        float secondLength = armWrist.distance(armElbow);
        // Blend the hand offset toward the bone's +Y axis while keeping its length.
        armHandOffset.lerp(armAxis.set(0.0F, forearmLength, 0.0F), weight)
                .normalize().mul(forearmLength);
        // Unit direction of the hand offset, used below as the forearm's twist axis.
        armHandAxis.set(armHandOffset).div(forearmLength);
        float target = armWrist.length();
        if (target < 0.0001F) return;
        armDirection.set(armWrist).div(target);
        // Law of cosines gives how far along the shoulder-to-wrist line the elbow's foot lies. For
        // example, lengths 3 and 4 with target 5 give along=(9-16+25)/10=1.8 and height=2.4.
        float along = (firstLength * firstLength - secondLength * secondLength + target * target)
                / (2.0F * target);
        float height = (float) Math.sqrt(Math.max(0.0F, firstLength * firstLength - along * along));
        // A nearly straight arm has no well-defined elbow pole, so the solve stops.
        if (height < 0.001F) return;

        // Two-bone solve: rotate the elbow pole around the shoulder-wrist line toward
        // the preferred direction, then rebuild both limb orientations.
        armPole.set(armElbow).fma(-along, armDirection).normalize();
        // Preferred pole: (-1,0,-0.45) projected onto the plane perpendicular to the limb line. If
        // it is parallel to the line, +Y projected the same way is used instead.
        armDesired.set(-1.0F, 0.0F, -0.45F).fma(-armDirection.dot(-1.0F, 0.0F, -0.45F), armDirection);
        if (armDesired.lengthSquared() < 0.0001F)
            armDesired.set(0.0F, 1.0F, 0.0F).fma(-armDirection.y, armDirection);
        armDesired.normalize();
        armPole.cross(armDesired, armAxis);
        // Signed angle from the current pole to the desired one about the limb line: the
        // direction·(pole×desired) term gives the sine and the pole·desired dot gives the cosine.
        float poleRoll = (float) Math.atan2(armDirection.dot(armAxis), clamp(armPole.dot(armDesired), -1.0F, 1.0F));
        armDelta.rotationAxis(poleRoll * weight, armDirection);
        armDelta.transform(armPole);
        armElbow.set(armDirection).mul(along).fma(height, armPole);
        armUpperDir.set(armElbow).div(firstLength);
        armForeDir.set(armWrist).sub(armElbow).div(secondLength);

        // Columns of the basis are the bend axis, the upper-arm direction, and their cross
        // product. armIdeal maps the bone's +Y onto the solved upper direction.
        armForeDir.cross(armUpperDir, armAxis).normalize();
        armAxis.cross(armUpperDir, armDepth).normalize();
        armBasis.set(armAxis.x, armAxis.y, armAxis.z,
                armUpperDir.x, armUpperDir.y, armUpperDir.z,
                armDepth.x, armDepth.y, armDepth.z);
        armIdeal.setFromNormalized(armBasis).normalize();
        float elbowAngle = (float) Math.acos(clamp(armUpperDir.dot(armForeDir), -1.0F, 1.0F));

        // Swing-twist: a shortest-arc swing brings the current +Y onto the solved direction, then
        // the leftover rotation's angle about local Y, wrapped to [-π, π], is applied scaled by
        // weight.
        armUpper.transform(armAxis.set(0.0F, 1.0F, 0.0F));
        armDelta.rotationTo(armAxis, armUpperDir).mul(armUpper, armAim);
        armDelta.set(armAim).conjugate().mul(armIdeal);
        float angle = 2.0F * (float) Math.atan2(armDelta.y, armDelta.w);
        if (angle > (float) Math.PI) angle -= 2.0F * (float) Math.PI;
        if (angle < -(float) Math.PI) angle += 2.0F * (float) Math.PI;
        armUpper.set(armAim).rotateY(angle * weight).normalize();

        // Ideal forearm rotation: the upper ideal bent by the elbow angle about X, then composed
        // with a rotation taking the hand axis onto +Y, so that the hand axis follows the forearm
        // direction. The same swing-twist then runs about the hand axis.
        armIdeal.rotateX(-elbowAngle).mul(armDelta.rotationTo(armHandAxis, armAxis.set(0.0F, 1.0F, 0.0F)))
                .normalize();
        armFore.transform(armHandAxis, armAxis);
        armDelta.rotationTo(armAxis, armForeDir).mul(armFore, armAim);
        armDelta.set(armAim).conjugate().mul(armIdeal);
        angle = 2.0F * (float) Math.atan2(
                armDelta.x * armHandAxis.x + armDelta.y * armHandAxis.y + armDelta.z * armHandAxis.z,
                armDelta.w);
        if (angle > (float) Math.PI) angle -= 2.0F * (float) Math.PI;
        if (angle < -(float) Math.PI) angle += 2.0F * (float) Math.PI;
        armFore.set(armAim).mul(armDelta.rotationAxis(angle * weight, armHandAxis)).normalize();

        // Converts back to local rotations. The conjugates act as inverses because these
        // quaternions are unit length. The grip keeps its original orientation relative to the
        // upper arm's parent.
        putRotation(upper, armUpper);
        armDelta.set(armUpper).conjugate().mul(armFore).normalize();
        putRotation(elbow, armDelta);
        armDelta.set(armFore).conjugate().mul(armGrip).normalize();
        putRotation(grip, armDelta);
        pose[grip] = armHandOffset.x;
        pose[grip + 1] = armHandOffset.y;
        pose[grip + 2] = armHandOffset.z;

        // Solving the arm changes the downstream grip frame. Recompute the hand
        // offset so it still ends at the original grip position.
        armForeMatrix.identity();
        appendArmTransform(armForeMatrix, upper);
        appendArmTransform(armForeMatrix, elbow);
        // Maps the original grip translation, stored in columns m30-m32, into the new forearm
        // space, so the offset still ends at the same point.
        armForeMatrix.invert().transformPosition(armGripLocal.m30(), armGripLocal.m31(), armGripLocal.m32(),
                armHandOffset);
        pose[grip] = armHandOffset.x;
        pose[grip + 1] = armHandOffset.y;
        pose[grip + 2] = armHandOffset.z;
        // From here on, boneMatrix takes the hand's full transform from armGripLocal instead of
        // these pose values.
        correctedGrip = true;
    }

    /**
     * Appends translate, rotate, then scale, the same order as translationRotateScale in
     * boneMatrix. The quaternion is not normalized here.
     */
    private void appendArmTransform(Matrix4f matrix, int bone) {
        rotation.set(pose[bone + 3], pose[bone + 4], pose[bone + 5], pose[bone + 6]);
        matrix.translate(pose[bone], pose[bone + 1], pose[bone + 2]).rotate(rotation)
                .scale(pose[bone + 7], pose[bone + 8], pose[bone + 9]);
    }

    private void putRotation(int bone, Quaternionf value) {
        pose[bone + 3] = value.x;
        pose[bone + 4] = value.y;
        pose[bone + 5] = value.z;
        pose[bone + 6] = value.w;
    }

    private void glideLeg(int leg, int hip, int knee, int ankle, float lean, float bodyPitch) {
        // Resets the leg bone to bind and lowers it by 1.2. The hip is reset to bind, and the
        // ankle counters body pitch. For example, lean 1 and tilt 0.026 give knee 0.055 and ankle
        // 0.7964.
        System.arraycopy(data.bind, leg * 10, pose, leg * 10, 10);
        pose[leg * 10 + 1] -= 1.2F;
        float bend = 0.055F * lean;
        pitch(hip, 0.0F);
        pitch(knee, bend);
        pitch(ankle, 0.95F - bodyPitch - 0.11F * lean - 0.32F * bend);
    }

    /**
     * Resets the whole bone to bind, including translation and scale, then rotates about local X.
     * Any sampled value for that bone is lost.
     */
    private void pitch(int bone, float pitch) {
        int offset = bone * 10;
        System.arraycopy(data.bind, offset, pose, offset, 10);
        rotation.set(data.bind[offset + 3], data.bind[offset + 4], data.bind[offset + 5], data.bind[offset + 6])
                .rotateX(pitch);
        pose[offset + 3] = rotation.x;
        pose[offset + 4] = rotation.y;
        pose[offset + 5] = rotation.z;
        pose[offset + 6] = rotation.w;
    }

    private void turn(int bone, float roll, float yaw) {
        int offset = bone * 10;
        rotation.set(pose[offset + 3], pose[offset + 4], pose[offset + 5], pose[offset + 6])
                .rotateY(yaw).rotateZ(roll).normalize();
        pose[offset + 3] = rotation.x;
        pose[offset + 4] = rotation.y;
        pose[offset + 5] = rotation.z;
        pose[offset + 6] = rotation.w;
    }

    /**
     * Unlike pitch, this compounds onto the current pose rotation and keeps translation and scale.
     */
    private void pitchDelta(int bone, float pitch) {
        int offset = bone * 10;
        rotation.set(pose[offset + 3], pose[offset + 4], pose[offset + 5], pose[offset + 6])
                .rotateX(pitch).normalize();
        pose[offset + 3] = rotation.x;
        pose[offset + 4] = rotation.y;
        pose[offset + 5] = rotation.z;
        pose[offset + 6] = rotation.w;
    }

    /**
     * Applies yaw and then pitch, each scaled by weight, on top of the current head rotation.
     * Repeated calls accumulate.
     */
    void trackHead(float yaw, float pitchRadians, float weight) {
        int offset = data.head * 10;
        rotation.set(pose[offset + 3], pose[offset + 4], pose[offset + 5], pose[offset + 6])
                .rotateY(yaw * weight).rotateX(pitchRadians * weight).normalize();
        pose[offset + 3] = rotation.x;
        pose[offset + 4] = rotation.y;
        pose[offset + 5] = rotation.z;
        pose[offset + 6] = rotation.w;
    }

    void finish() {
        // Ascending active bones ensure parents are built first. Normal matrices are needed only
        // by skinning bones.
        for (int index : data.activeBones) {
            boneMatrix(index);
            if (data.normalBones[index]) world[index].normal(normals[index]);
        }
        // The cloth receives this frame's world matrices before its positions are read back.
        cloth.apply(world);
        float[] clothPositions = cloth.positions();
        Matrix4f waist = world[cloth.waist()];
        Arrays.fill(clothNormals, 0.0F);
        // Cloth positions are taken as waist-local and moved to world space with the waist matrix.
        for (int index = 0; index < clothPositions.length; index += 3) {
            waist.transformPosition(clothPositions[index], clothPositions[index + 1], clothPositions[index + 2], point);
            clothWorld[index] = point.x;
            clothWorld[index + 1] = point.y;
            clothWorld[index + 2] = point.z;
        }

        // Each unique rigid position is skinned once with its representative vertex's joint
        // matrix.
        for (int unique = 0; unique < data.rigidPositions.length; unique++) {
            int vertex = data.rigidPositions[unique], source = vertex * 8, target = unique * 3;
            world[data.joints[vertex]].transformPosition(data.vertices[source], data.vertices[source + 1],
                    data.vertices[source + 2], point);
            rigidPositions[target] = point.x;
            rigidPositions[target + 1] = point.y;
            rigidPositions[target + 2] = point.z;
        }
        for (int unique = 0; unique < data.rigidNormals.length; unique++) {
            int vertex = data.rigidNormals[unique], source = vertex * 8, target = unique * 3;
            // Normalized after the normal matrix because bone scale can change the length.
            normals[data.joints[vertex]].transform(data.vertices[source + 5], data.vertices[source + 6],
                    data.vertices[source + 7], normal).normalize();
            rigidNormals[target] = normal.x;
            rigidNormals[target + 1] = normal.y;
            rigidNormals[target + 2] = normal.z;
        }
        // Scatters the results per vertex. Cloth vertices receive only positions here, and their
        // normals are filled in further below.
        for (int index = 0; index < data.joints.length; index++) {
            int offset = index * 8, id = data.clothIds[index];
            if (id >= 0) {
                posed[offset] = clothWorld[id * 3];
                posed[offset + 1] = clothWorld[id * 3 + 1];
                posed[offset + 2] = clothWorld[id * 3 + 2];
            } else {
                int position = data.rigidPositionRefs[index], normal = data.rigidNormalRefs[index];
                posed[offset] = rigidPositions[position];
                posed[offset + 1] = rigidPositions[position + 1];
                posed[offset + 2] = rigidPositions[position + 2];
                posed[offset + 5] = rigidNormals[normal];
                posed[offset + 6] = rigidNormals[normal + 1];
                posed[offset + 7] = rigidNormals[normal + 2];
            }
        }

        // Face normal from the first three corners, (v1-v0)×(v2-v0), left unnormalized so larger
        // faces weigh more. It is added only to the quad's cloth corners.
        for (int quad : clothFaces) {
            int first = data.quads[quad] * 8, second = data.quads[quad + 1] * 8;
            int third = data.quads[quad + 2] * 8;
            edgeA.set(posed[second] - posed[first], posed[second + 1] - posed[first + 1],
                    posed[second + 2] - posed[first + 2]);
            edgeB.set(posed[third] - posed[first], posed[third + 1] - posed[first + 1],
                    posed[third + 2] - posed[first + 2]);
            edgeA.cross(edgeB, normal);
            for (int vertex = 0; vertex < 4; vertex++) {
                int id = data.clothIds[data.quads[quad + vertex]];
                if (id >= 0) {
                    int offset = id * 3;
                    clothNormals[offset] += normal.x;
                    clothNormals[offset + 1] += normal.y;
                    clothNormals[offset + 2] += normal.z;
                }
            }
        }
        for (int index = 0; index < clothNormals.length; index += 3) {
            normal.set(clothNormals[index], clothNormals[index + 1], clothNormals[index + 2]);
            // Particles whose summed normal has a squared length of 1e-12 or less are marked
            // invalid, and sharedNormal reports false for them.
            clothNormalValid[index / 3] = normal.lengthSquared() > 1.0e-12F;
            if (clothNormalValid[index / 3]) {
                normal.normalize();
                clothNormals[index] = normal.x;
                clothNormals[index + 1] = normal.y;
                clothNormals[index + 2] = normal.z;
            }
        }
        for (int index = 0; index < data.clothIds.length; index++) {
            if (data.clothIds[index] < 0) continue;
            int id = data.clothIds[index] * 3, source = index * 8;
            normal.set(clothNormals[id], clothNormals[id + 1], clothNormals[id + 2]);
            // Degenerate cloth normals fall back to the skinned mesh normal.
            if (!clothNormalValid[id / 3])
                normals[data.joints[index]].transform(data.vertices[source + 5], data.vertices[source + 6],
                        data.vertices[source + 7], normal).normalize();
            posed[source + 5] = normal.x;
            posed[source + 6] = normal.y;
            posed[source + 7] = normal.z;
        }
    }

    /**
     * Local transform from the pose with a normalized rotation, which cloth.softenLegRotation may
     * adjust, premultiplied by the parent's world matrix, which must already be built.
     */
    private void boneMatrix(int index) {
        if (correctedGrip && index == data.weaponHand) {
            // Restores the hand's full original transform through the world matrix of the upper
            // arm's parent, ignoring the hand's pose values.
            world[index].set(world[data.parents[data.weaponUpper]]).mul(armGripLocal);
            return;
        }
        int offset = index * 10;
        rotation.set(pose[offset + 3], pose[offset + 4], pose[offset + 5], pose[offset + 6]).normalize();
        cloth.softenLegRotation(index, rotation, data.bind);
        world[index].translationRotateScale(pose[offset], pose[offset + 1], pose[offset + 2], rotation.x,
                rotation.y, rotation.z, rotation.w, pose[offset + 7], pose[offset + 8], pose[offset + 9]);
        if (data.parents[index] >= 0) world[data.parents[index]].mul(world[index], world[index]);
    }

    /**
     * A NaN value passes through unchanged, because Math.min and Math.max both return NaN.
     */
    static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Unclamped: weight 0 gives first and 1 gives second. For example, weight 0.25 between 2 and 6
     * gives 3.
     */
    static float lerp(float weight, float first, float second) { return first + (second - first) * weight; }
}
