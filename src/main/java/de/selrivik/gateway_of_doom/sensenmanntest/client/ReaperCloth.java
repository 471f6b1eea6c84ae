/*
 * Deforms a reaper garment mesh each frame. The constructor reads a JSON cloth spec and the bind
 * pose into per-point rest data. apply then moves the given world bone matrices into waist space
 * and writes one position per point into the shared output array. Skirt points follow elliptical
 * rings whose flare is refit each frame to enclose the leg boxes; they are then pushed out of the
 * skirt and leg capsules, pinned by the waist band and twisted by stride rows. Cape points drift
 * with the values set by glide and actionWeight, and ribbon points are draped over the front of
 * the skirt after everything else is placed. Call glide, then actionWeight, then apply.
 */
package de.selrivik.gateway_of_doom.sensenmanntest.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ReaperCloth {
    /**
     * Rest-pose waist half-widths. They are the lower bound for the measured garment extent and
     * the radius at height fraction zero when sewn x and z are normalised.
     */
    private static final float REST_WAIST_X = 10.75F;
    private static final float REST_WAIST_Z = 6.5F;
    /**
     * Waist half-widths of the live skirt rings; every ring radius grows linearly from these by
     * the per-frame flare.
     */
    private static final float WAIST_X = 8F;
    private static final float WAIST_Z = 5F;
    private static final float MIN_HEM_X = 11.5F;
    private static final float MIN_HEM_Z = 9.5F;

    /**
     * Bone index whose world matrix defines the frame all cloth positions are computed in.
     */
    private final int waist;
    private final int rows;
    private final int segments;
    private final float clearance;
    /**
     * Per free point, the influencing bone indices and a flat list of three offset floats per
     * bone; both stay null for ring points.
     */
    private final int[][] influenceBones;
    private final float[][] influences;
    /**
     * Skirt ring row and segment of each point, with -1 marking a point that is positioned from
     * its influences instead.
     */
    private final int[] ringRows;
    private final int[] ringSegments;
    private final int[] boxBones;
    private final int[] capsuleA;
    private final int[] capsuleB;
    /**
     * Leg box corners in bone space as eight xyz triples; boxes holds the same corners moved into
     * waist space by apply.
     */
    private final float[][] boxCorners;
    private final float[][] boxes;
    private final float[] capsuleRadius;
    private final float[] output;
    /**
     * Five floats per skirt row: height, centre x, centre z, radius x, radius z.
     */
    private final float[] rings;
    /**
     * Rest position of each free point relative to the waist bone origin.
     */
    private final float[] rest;
    private final float[] cos;
    private final float[] sin;
    /**
     * Four floats per skirt row: sine and cosine of the row twist, then x and z offsets.
     */
    private final float[] strideRows;
    private float strideHem;
    private float glideSway;
    private float glideTrail;
    private float glideAmount;
    private final float[] capeSway;
    private final boolean[] skirtLegs;
    private final float restHem;
    private final float restRadiusX;
    private final float restRadiusZ;
    /**
     * Four floats per sewn point: height fraction of the rest hem, sewn weight, and x and z
     * normalised by the rest radius at that height.
     */
    private final float[] sewnParameters;
    private final float[] waistBandSeam;
    private final float waistBandX;
    private final float waistBandZ;
    private final Quaternionf legRotation = new Quaternionf();
    private final Matrix4f inverse = new Matrix4f();
    /**
     * Bone matrices relative to the waist; only the entries listed in relativeBones are refreshed
     * by apply.
     */
    private final Matrix4f[] relative;
    private final int[] relativeBones;
    private final Vector3f point = new Vector3f();
    private final boolean[] ribbon;
    private final boolean[] cape;
    private final boolean[] armSeam;
    private final boolean hasRibbon;
    private final float[] ribbonRest;
    /**
     * Ribbon scratch buffers: front holds a z limit per ribbon row, curve holds the draped centre
     * line (and is borrowed as a copy buffer while smoothing), arc holds cumulative length along
     * it.
     */
    private final float[] front;
    private final float[] curve;
    private final float[] arc;
    /**
     * Quads of four point indices whose positions push the ribbon's front limit further out.
     */
    private final int[] blackFaces;
    private final int ribbonRows;
    private final float ribbonAnchor;
    private final float ribbonLength;
    private final float ribbonDepth;
    private final float ribbonClearance;
    private final float ribbonAnchorDepth;
    private final float ribbonAnchorBlend;
    private final float ribbonAnchorHold;

    /**
     * bind holds ten floats per bone, with the translation at offsets 0 to 2 and the rotation
     * quaternion at 3 to 6. parents gives each bone's parent index, negative for a root.
     */
    ReaperCloth(JsonObject spec, float[] bind, int[] parents) {
        int boneCount = parents.length;
        waist = spec.get("waist").getAsInt();
        rows = spec.get("rows").getAsInt();
        segments = spec.get("segments").getAsInt();
        clearance = spec.get("outer_clearance").getAsFloat();
        JsonArray points = spec.getAsJsonArray("points");
        output = new float[points.size() * 3];
        rest = new float[output.length];
        float[] origins = new float[boneCount * 3];
        // Origins add up bind translations along the parent chain, so each parent index must be
        // lower than its child's for its origin to be ready. Bind rotations are not applied, so
        // this is a pure translation sum; a bone at (0,4,0) under a root at (0,10,0) gets
        // (0,14,0).
        for (int i = 0; i < boneCount; i++) {
            for (int axis = 0; axis < 3; axis++) {
                origins[i * 3 + axis] = bind[i * 10 + axis]
                        + (parents[i] < 0 ? 0F : origins[parents[i] * 3 + axis]);
            }
        }
        float garmentHem = 0F;
        float garmentX = REST_WAIST_X;
        float garmentZ = REST_WAIST_Z;
        influenceBones = new int[points.size()][];
        influences = new float[points.size()][];
        ringRows = new int[points.size()];
        ringSegments = new int[points.size()];
        // -1 marks a free point; only points with a "ring" entry overwrite it.
        Arrays.fill(ringRows, -1);
        ribbon = new boolean[points.size()];
        cape = new boolean[points.size()];
        armSeam = new boolean[points.size()];
        ribbonRest = new float[points.size() * 3];
        capeSway = new float[points.size()];
        ribbonRows = spec.get("ribbon_rows").getAsInt();
        ribbonAnchor = spec.get("ribbon_anchor_y").getAsFloat();
        ribbonLength = spec.get("ribbon_length").getAsFloat();
        ribbonDepth = spec.get("ribbon_depth").getAsFloat();
        ribbonClearance = spec.get("ribbon_clearance").getAsFloat();
        // NaN disables the anchor-depth blend in drapeRibbon, which checks it with Float.isFinite.
        ribbonAnchorDepth = spec.has("ribbon_anchor_depth") ? spec.get("ribbon_anchor_depth").getAsFloat() : Float.NaN;
        ribbonAnchorBlend = spec.has("ribbon_anchor_blend_length")
                ? spec.get("ribbon_anchor_blend_length").getAsFloat() : 2F;
        ribbonAnchorHold = spec.has("ribbon_anchor_hold_length")
                ? spec.get("ribbon_anchor_hold_length").getAsFloat() : 0F;
        front = new float[ribbonRows];
        curve = new float[ribbonRows * 3];
        arc = new float[ribbonRows];
        JsonArray clothFaces = spec.getAsJsonArray("black_faces");
        blackFaces = new int[clothFaces.size() * 4];
        for (int i = 0; i < clothFaces.size(); i++) {
            for (int j = 0; j < 4; j++) {
                blackFaces[i * 4 + j] = clothFaces.get(i).getAsJsonArray().get(j).getAsInt();
            }
        }
        boolean ribbonPresent = false;
        for (int i = 0; i < points.size(); i++) {
            JsonObject p = points.get(i).getAsJsonObject();
            // Ring points keep only their row and segment and skip every other field, so their
            // cape, ribbon and arm-seam flags stay false and their influence arrays stay null.
            if (p.has("ring")) {
                ringRows[i] = p.getAsJsonArray("ring").get(0).getAsInt();
                ringSegments[i] = p.getAsJsonArray("ring").get(1).getAsInt();
                continue;
            }
            cape[i] = p.has("cape") && p.get("cape").getAsBoolean();
            armSeam[i] = p.has("arm_seam") && p.get("arm_seam").getAsBoolean();
            if (p.has("ribbon")) {
                ribbonPresent = true;
                ribbon[i] = true;
                for (int j = 0; j < 3; j++) {
                    ribbonRest[i * 3 + j] = p.getAsJsonArray("ribbon").get(j).getAsFloat();
                }
            }
            JsonArray inf = p.getAsJsonArray("influences");
            influenceBones[i] = new int[inf.size()];
            influences[i] = new float[inf.size() * 3];
            for (int j = 0; j < inf.size(); j++) {
                JsonArray v = inf.get(j).getAsJsonArray();
                influenceBones[i][j] = v.get(0).getAsInt();
                for (int k = 0; k < 3; k++) {
                    influences[i][j * 3 + k] = v.get(k + 1).getAsFloat();
                }
            }
            // Rest position is the mean of bone origin plus offset over all influences, minus the
            // waist origin; two influences landing at y 4 and y 6 above the waist give 5.
            for (int axis = 0; axis < 3; axis++) {
                float sewn = 0F;
                for (int j = 0; j < inf.size(); j++) {
                    sewn += origins[influenceBones[i][j] * 3 + axis]
                            + influences[i][j * 3 + axis];
                }
                rest[i * 3 + axis] = sewn / inf.size() - origins[waist * 3 + axis];
            }
            // Cape sway weight is a smoothstep of rest height, 0 at y -13.9 and 1 at y 31.7; y 8.9
            // gives t 0.5 and a weight of 0.5.
            if (cape[i] && !p.has("cape_anchor")) {
                float t = ReaperRig.clamp((rest[i * 3 + 1] + 13.9F) / 45.6F, 0F, 1F);
                capeSway[i] = t * t * (3F - 2F * t);
            }
            // The garment extent only counts body, cape and non-ribbon points at or below the
            // waist height, and it never shrinks below the rest waist values.
            if (!ribbon[i] && !armSeam[i] && rest[i * 3 + 1] >= 0F) {
                garmentHem = Math.max(garmentHem, rest[i * 3 + 1]);
                garmentX = Math.max(garmentX, Math.abs(rest[i * 3]));
                garmentZ = Math.max(garmentZ, Math.abs(rest[i * 3 + 2]));
            }
        }
        hasRibbon = ribbonPresent;
        restHem = garmentHem;
        restRadiusX = garmentX;
        restRadiusZ = garmentZ;
        sewnParameters = new float[points.size() * 4];
        waistBandSeam = new float[points.size()];
        JsonArray band = spec.has("waist_band_seam")
                ? spec.getAsJsonArray("waist_band_seam") : null;
        waistBandX = band == null ? 0F : band.get(0).getAsFloat();
        waistBandZ = band == null ? 0F : band.get(1).getAsFloat();
        // The band array reads as half x, half z, start y and end y. The weight is 1 up to the
        // start height and eases to 0 at the end height, so a point halfway between gets 0.5.
        if (band != null) {
            for (int i = 0; i < points.size(); i++) {
                if (ribbon[i] || cape[i] || armSeam[i] || ringRows[i] >= 0) {
                    continue;
                }
                float f = ReaperRig.clamp((rest[i * 3 + 1] - band.get(2).getAsFloat())
                        / (band.get(3).getAsFloat() - band.get(2).getAsFloat()), 0F, 1F);
                waistBandSeam[i] = 1F - f * f * (3F - 2F * f);
            }
        }
        // Sewn parameters exist only for plain skirt points with rest y at least 0; all others
        // keep zeros, so their sewn weight of 0 forces skinning in apply.
        for (int i = 0; i < points.size(); i++) {
            if (ribbon[i] || cape[i] || armSeam[i] || ringRows[i] >= 0 || rest[i * 3 + 1] < 0F) {
                continue;
            }
            int k = i * 4;
            float t = ReaperRig.clamp(rest[i * 3 + 1] / restHem, 0F, 1F);
            // Sewn weight reaches 1 at rest y 3; y 1.5 gives seam 0.5 and a smoothstep of 0.5.
            float seam = ReaperRig.clamp(rest[i * 3 + 1] / 3F, 0F, 1F);
            sewnParameters[k] = t;
            sewnParameters[k + 1] = seam * seam * (3F - 2F * seam);
            // Dividing by the rest radius at this height lets apply multiply by the live ring
            // radius and keep the point's relative place around the skirt.
            sewnParameters[k + 2] = rest[i * 3] / ReaperRig.lerp(t, REST_WAIST_X, restRadiusX);
            sewnParameters[k + 3] = rest[i * 3 + 2] / ReaperRig.lerp(t, REST_WAIST_Z, restRadiusZ);
        }
        JsonArray bounds = spec.getAsJsonArray("leg_boxes");
        boxBones = new int[bounds.size()];
        boxCorners = new float[bounds.size()][24];
        boxes = new float[bounds.size()][24];
        // Indexed by bone, so softenLegRotation can check any bone in constant time.
        skirtLegs = new boolean[boneCount];
        for (int i = 0; i < bounds.size(); i++) {
            JsonObject box = bounds.get(i).getAsJsonObject();
            boxBones[i] = box.get("bone").getAsInt();
            skirtLegs[boxBones[i]] = true;
            JsonArray corners = box.getAsJsonArray("corners");
            for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 3; k++) {
                    boxCorners[i][j * 3 + k] = corners.get(j).getAsJsonArray().get(k).getAsFloat();
                }
            }
        }
        JsonArray capsules = spec.getAsJsonArray("capsules");
        capsuleA = new int[capsules.size()];
        capsuleB = new int[capsules.size()];
        capsuleRadius = new float[capsules.size()];
        for (int i = 0; i < capsules.size(); i++) {
            JsonArray c = capsules.get(i).getAsJsonArray();
            capsuleA[i] = c.get(0).getAsInt();
            capsuleB[i] = c.get(1).getAsInt();
            // Each capsule radius gets an extra 0.45 margin so cloth stays slightly off the limb.
            capsuleRadius[i] = c.get(2).getAsFloat() + 0.45F;
        }
        relative = new Matrix4f[boneCount];
        for (int i = 0; i < boneCount; i++) {
            relative[i] = new Matrix4f();
        }
        // Collects every bone that apply reads, so only those relative matrices are recomputed
        // each frame; null influence arrays of ring points are skipped.
        boolean[] used = new boolean[boneCount];
        used[waist] = true;
        for (int bone : boxBones) {
            used[bone] = true;
        }
        for (int bone : capsuleA) {
            used[bone] = true;
        }
        for (int bone : capsuleB) {
            used[bone] = true;
        }
        for (int[] bones : influenceBones) {
            if (bones != null) {
                for (int bone : bones) {
                    used[bone] = true;
                }
            }
        }
        int[] order = new int[boneCount];
        int count = 0;
        for (int i = 0; i < boneCount; i++) {
            if (used[i]) {
                order[count++] = i;
            }
        }
        // Used bones in ascending index order.
        relativeBones = Arrays.copyOf(order, count);
        rings = new float[rows * 5];
        cos = new float[segments];
        sin = new float[segments];
        strideRows = new float[rows * 4];
        // Precomputed unit-circle directions for each ring segment, with segment i at angle
        // 2πi/segments.
        for (int i = 0; i < segments; i++) {
            double a = 2.0 * Math.PI * i / segments;
            cos[i] = (float) Math.cos(a);
            sin[i] = (float) Math.sin(a);
        }
    }

    /**
     * Number of cloth points, which matches the point count of the output array divided by three.
     */
    int size() {
        return ringRows.length;
    }

    int waist() {
        return waist;
    }

    /**
     * Returns the internal array itself, which each apply call rewrites in place.
     */
    float[] positions() {
        return output;
    }

    /**
     * Sway is a slow sine whose amplitude grows from 0.28 to 0.46 with moving. Trail scales with
     * moving, so moving 1 and fast 1 give 1.2. Resetting glideAmount to 1 means actionWeight must
     * be called after this, or its damping is lost.
     */
    void glide(float seconds, float moving, float fast) {
        glideSway = (float) Math.sin(seconds * 1.35F) * (0.28F + 0.18F * moving);
        glideTrail = moving * (0.95F + 0.25F * fast);
        glideAmount = 1F;
    }

    /**
     * Damps glide effects by the clamped weight; weight 0.25 leaves 0.75 of the sway and trail.
     */
    void actionWeight(float weight) {
        glideAmount = 1F - ReaperRig.clamp(weight, 0F, 1F);
    }

    /**
     * For bones covered by a leg box, replaces the animated rotation in place with a slerp from
     * the bind rotation 32% of the way toward it, so legs under the skirt swing less. Other bones
     * are left untouched.
     */
    void softenLegRotation(int bone, Quaternionf rotation, float[] bind) {
        if (!skirtLegs[bone]) {
            return;
        }
        int i = bone * 10 + 3;
        legRotation.set(bind[i], bind[i + 1], bind[i + 2], bind[i + 3])
                .normalize().slerp(rotation, 0.32F).normalize();
        rotation.set(legRotation);
    }

    void apply(Matrix4f[] world) {
        // relative = inverse(waist world) × bone world, which expresses each used bone in the
        // waist frame.
        world[waist].invert(inverse);
        for (int i : relativeBones) {
            inverse.mul(world[i], relative[i]);
        }
        // Hem sits 0.7 past the farthest leg box corner along y, but never less than 26.
        float hem = 26F;
        for (int i = 0; i < boxes.length; i++) {
            for (int j = 0; j < 24; j += 3) {
                relative[boxBones[i]].transformPosition(
                        boxCorners[i][j], boxCorners[i][j + 1], boxCorners[i][j + 2], point);
                boxes[i][j] = point.x;
                boxes[i][j + 1] = point.y;
                boxes[i][j + 2] = point.z;
                hem = Math.max(hem, point.y + 0.7F);
            }
        }
        // Rings must exist before stride rows and before the point loop, because strideWarp and
        // the collision step read both.
        buildSkirtRings(hem);
        buildStrideRows(hem);
        for (int i = 0; i < ringRows.length; i++) {
            int out = i * 3;
            // Ring points sit on the ellipse of their row at their segment's angle, then get the
            // stride twist.
            if (ringRows[i] >= 0) {
                int k = ringRows[i] * 5;
                int s = ringSegments[i];
                strideWarp(out, rings[k + 1] + rings[k + 3] * cos[s],
                        rings[k], rings[k + 2] + rings[k + 4] * sin[s]);
                continue;
            }
            float x = 0F;
            float y = 0F;
            float z = 0F;
            int[] bones = influenceBones[i];
            float[] coords = influences[i];
            // Skinning is skipped for fully sewn skirt points, because the lerp with weight 1
            // below replaces x, y and z completely.
            if (ribbon[i] || cape[i] || armSeam[i] || rest[out + 1] < 0F || sewnParameters[i * 4 + 1] < 1F) {
                for (int j = 0; j < bones.length; j++) {
                    relative[bones[j]].transformPosition(
                            coords[j * 3], coords[j * 3 + 1], coords[j * 3 + 2], point);
                    x += point.x;
                    y += point.y;
                    z += point.z;
                }
                x /= bones.length;
                y /= bones.length;
                z /= bones.length;
            }
            if (!ribbon[i] && !armSeam[i]) {
                // Target for sewn points lies on the current skirt cone at the same height
                // fraction. With t 0.5, y becomes half the hem and the radius is midway between
                // the waist and the last ring.
                if (!cape[i] && rest[out + 1] >= 0F) {
                    int sewn = i * 4;
                    float t = sewnParameters[sewn];
                    float seam = sewnParameters[sewn + 1];
                    int end = (rows - 1) * 5;
                    float cx = rings[end + 1] * t;
                    float cz = rings[end + 2] * t;
                    float rx = ReaperRig.lerp(t, WAIST_X, rings[end + 3]);
                    float rz = ReaperRig.lerp(t, WAIST_Z, rings[end + 4]);
                    x = ReaperRig.lerp(seam, x, cx + sewnParameters[sewn + 2] * rx);
                    y = ReaperRig.lerp(seam, y, t * hem);
                    z = ReaperRig.lerp(seam, z, cz + sewnParameters[sewn + 3] * rz);
                }
                // Skirt collision applies within 1.5 of the waist and hem heights. The blend
                // smoothsteps in over those 1.5 units at each end, so it is full strength only
                // between them.
                if (y >= -1.5F && y <= hem + 1.5F) {
                    float top = ReaperRig.clamp((y + 1.5F) / 1.5F, 0F, 1F);
                    float bottom = ReaperRig.clamp((hem + 1.5F - y) / 1.5F, 0F, 1F);
                    float blend = top * top * (3F - 2F * top) * bottom * bottom * (3F - 2F * bottom);
                    // Height picks a ring pair; with 9 rows and hem 26, y 13 gives row 4 exactly,
                    // and y at or past the hem uses the last pair with f 1.
                    float f = ReaperRig.clamp(y / hem * (rows - 1), 0F, rows - 1);
                    int row = Math.min(rows - 2, (int) f);
                    int k = row * 5;
                    f -= row;
                    float cx = ReaperRig.lerp(f, rings[k + 1], rings[k + 6]);
                    float cz = ReaperRig.lerp(f, rings[k + 2], rings[k + 7]);
                    float rx = ReaperRig.lerp(f, rings[k + 3], rings[k + 8]) + clearance;
                    float rz = ReaperRig.lerp(f, rings[k + 4], rings[k + 9]) + clearance;
                    float dx = x - cx;
                    float dz = z - cz;
                    // r is the normalised elliptical distance from the ring centre including
                    // clearance; below 1 the point is inside and is scaled out onto the ellipse.
                    float r = (float) Math.sqrt(dx * dx / (rx * rx) + dz * dz / (rz * rz));
                    if (r < 1F) {
                        // A point at the exact centre has no direction, so it is sent straight
                        // along -z to the ring's own radius.
                        if (r < 1.0E-6F) {
                            dx = 0F;
                            dz = -(rz - clearance);
                            r = 1F;
                        }
                        x = ReaperRig.lerp(blend, x, cx + dx / r);
                        z = ReaperRig.lerp(blend, z, cz + dz / r);
                    }
                }
                // Capsule pushing only acts near the waist: full strength up to y 1, fading to
                // nothing at y 3.
                if (!cape[i] && y < 3F) {
                    float blend = ReaperRig.clamp((3F - y) / 2F, 0F, 1F);
                    blend = blend * blend * (3F - 2F * blend);
                    // Two passes let a point pushed out of one capsule into another be corrected
                    // once more.
                    for (int pass = 0; pass < 2; pass++) {
                        for (int c = 0; c < capsuleA.length; c++) {
                            Matrix4f a = relative[capsuleA[c]];
                            Matrix4f bb = relative[capsuleB[c]];
                            float dx = bb.m30() - a.m30();
                            float dy = bb.m31() - a.m31();
                            float dz = bb.m32() - a.m32();
                            // f is the projection of the point onto the segment between the two
                            // bone origins, clamped to the segment; the 1e-9 floor guards bones
                            // that share a position.
                            float f = ReaperRig.clamp(((x - a.m30()) * dx + (y - a.m31()) * dy + (z - a.m32()) * dz)
                                    / Math.max(1.0E-9F, dx * dx + dy * dy + dz * dz), 0F, 1F);
                            float nx = a.m30() + dx * f;
                            float ny = a.m31() + dy * f;
                            float nz = a.m32() + dz * f;
                            dx = x - nx;
                            dy = y - ny;
                            dz = z - nz;
                            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                            if (length < capsuleRadius[c]) {
                                // A point exactly on the axis is pushed along +z.
                                if (length < 1.0E-6F) {
                                    dx = 0F;
                                    dy = 0F;
                                    dz = 1F;
                                    length = 1F;
                                }
                                float scale = capsuleRadius[c] / length;
                                x = ReaperRig.lerp(blend, x, nx + dx * scale);
                                y = ReaperRig.lerp(blend, y, ny + dy * scale);
                                z = ReaperRig.lerp(blend, z, nz + dz * scale);
                            }
                        }
                    }
                }
                // Band points are pulled inside the band ellipse around the waist origin and back
                // toward their rest height, weighted by their seam value.
                if (waistBandSeam[i] > 0F) {
                    float seam = waistBandSeam[i];
                    float r = (float) Math.sqrt(x * x / (waistBandX * waistBandX)
                            + z * z / (waistBandZ * waistBandZ));
                    if (r > 1F) {
                        x = ReaperRig.lerp(seam, x, x / r);
                        z = ReaperRig.lerp(seam, z, z / r);
                    }
                    y = ReaperRig.lerp(seam, y, Math.max(0F, rest[out + 1]));
                }
                // Cape points take the glide sway in x and trail in z scaled by their sway weight,
                // and skip the stride twist.
                if (cape[i]) {
                    float drift = capeSway[i] * glideAmount;
                    output[out] = x + glideSway * drift;
                    output[out + 1] = y;
                    output[out + 2] = z + glideTrail * drift;
                } else {
                    strideWarp(out, x, y, z);
                }
            } else {
                // Ribbon and arm-seam points keep their plain skinned positions; ribbon points are
                // replaced later in drapeRibbon.
                output[out] = x;
                output[out + 1] = y;
                output[out + 2] = z;
            }
        }
        // Draping runs last because it reads the finished positions of the black faces and the
        // skinned ribbon points.
        if (hasRibbon) {
            drapeRibbon(hem);
        }
    }

    /**
     * Stride compares the m12 entries of the first and third leg boxes' relative matrices, so at
     * least three boxes are needed. Each row then gets a twist eased toward the hem and offsets
     * that bow out most at mid height; with 5 rows, row 2 has ease 0.5 and bow 1.
     */
    private void buildStrideRows(float hem) {
        strideHem = hem;
        float stride = ReaperRig.clamp((relative[boxBones[0]].m12() - relative[boxBones[2]].m12()) * 1.7F, -1F, 1F);
        for (int row = 0; row < rows; row++) {
            float t = (float) row / (rows - 1);
            float ease = t * t * (3F - 2F * t);
            float bow = (float) Math.sin(Math.PI * t);
            float angle = (stride * 0.18F + glideSway * 0.035F * glideAmount) * ease;
            int k = row * 4;
            strideRows[k] = (float) Math.sin(angle);
            strideRows[k + 1] = (float) Math.cos(angle);
            strideRows[k + 2] = (stride * 0.7F + glideSway * glideAmount) * bow;
            strideRows[k + 3] = -stride * stride * 0.45F * bow + glideTrail * glideAmount * ease;
        }
    }

    /**
     * Points at or above the waist pass through unchanged. Below it, the twist and offsets of the
     * two nearest rows are interpolated by height. The point is rotated about the ring centre and
     * shifted; hem 26, 9 rows and y 19.5 use rows 6 and 7 with f 0.
     */
    private void strideWarp(int out, float x, float y, float z) {
        if (y <= 0F) {
            output[out] = x;
            output[out + 1] = y;
            output[out + 2] = z;
            return;
        }
        float f = ReaperRig.clamp(y / strideHem * (rows - 1), 0F, rows - 1);
        int row = Math.min(rows - 2, (int) f);
        f -= row;
        int k = row * 4;
        int r = row * 5;
        float s = ReaperRig.lerp(f, strideRows[k], strideRows[k + 4]);
        float c = ReaperRig.lerp(f, strideRows[k + 1], strideRows[k + 5]);
        float cx = ReaperRig.lerp(f, rings[r + 1], rings[r + 6]);
        float cz = ReaperRig.lerp(f, rings[r + 2], rings[r + 7]);
        float dx = x - cx;
        float dz = z - cz;
        output[out] = cx + dx * c + dz * s + ReaperRig.lerp(f, strideRows[k + 2], strideRows[k + 6]);
        output[out + 1] = y;
        output[out + 2] = cz + dz * c - dx * s + ReaperRig.lerp(f, strideRows[k + 3], strideRows[k + 7]);
    }

    /**
     * Centre slope is a least-squares fit of corner x and z against height fraction t, for corners
     * between 5% of the hem and the hem. Summing t·x and dividing by the sum of t² gives the cx
     * for which cx·t best matches the corners.
     */
    private void buildSkirtRings(float hem) {
        float cx = 0F;
        float cz = 0F;
        float weight = 0F;
        for (float[] box : boxes) {
            for (int j = 0; j < 24; j += 3) {
                if (box[j + 1] > hem * 0.05F && box[j + 1] <= hem) {
                    float t = box[j + 1] / hem;
                    cx += t * box[j];
                    cz += t * box[j + 2];
                    weight += t * t;
                }
            }
        }
        cx /= weight;
        cz /= weight;
        // Flare is the smallest growth per unit t that keeps every corner at least 1 unit inside
        // the ring, starting from 3.5 in x and 4.5 in z. A corner at t 0.5 with dx 10 needs flareX
        // (10 + 1 - 8) / 0.5 = 6.
        float flareX = 3.5F;
        float flareZ = 4.5F;
        for (float[] box : boxes) {
            for (int j = 0; j < 24; j += 3) {
                if (box[j + 1] > hem * 0.05F && box[j + 1] <= hem) {
                    float t = box[j + 1] / hem;
                    float dx = box[j] - cx * t;
                    flareX = Math.max(flareX, (Math.abs(dx) + 1F - WAIST_X) / t);
                }
            }
        }
        for (float[] box : boxes) {
            for (int j = 0; j < 24; j += 3) {
                if (box[j + 1] > hem * 0.05F && box[j + 1] <= hem) {
                    float t = box[j + 1] / hem;
                    float dx = box[j] - cx * t;
                    float dz = box[j + 2] - cz * t;
                    float rx = WAIST_X + flareX * t;
                    // With the x radius fixed, this is the z radius that puts the corner on the
                    // ellipse, plus 1. The 0.01 floor caps the factor at 10 when the corner lies
                    // near the x edge.
                    float requiredZ = Math.abs(dz) / (float) Math.sqrt(Math.max(0.01F, 1F - dx * dx / (rx * rx))) + 1F;
                    flareZ = Math.max(flareZ, (requiredZ - WAIST_Z) / t);
                }
            }
        }
        // Rings form a straight cone from the waist ellipse at row 0 to the flared ellipse at the
        // hem row.
        for (int row = 0; row < rows; row++) {
            float t = (float) row / (rows - 1);
            int k = row * 5;
            rings[k] = t * hem;
            rings[k + 1] = cx * t;
            rings[k + 2] = cz * t;
            rings[k + 3] = WAIST_X + flareX * t;
            rings[k + 4] = WAIST_Z + flareZ * t;
        }
    }

    /**
     * Ribbon rows run from the anchor height down to at least the hem, two units past the ribbon
     * end, and the lowest black-face point.
     */
    private void drapeRibbon(float hem) {
        float height = Math.max(hem, ribbonAnchor + ribbonLength + 2F);
        for (int id : blackFaces) {
            height = Math.max(height, output[id * 3 + 1]);
        }
        float spacing = (height - ribbonAnchor) / (ribbonRows - 1);
        for (int row = 0; row < ribbonRows; row++) {
            float y = ribbonAnchor + row * spacing;
            float f = ReaperRig.clamp(y / hem * (rows - 1), 0F, rows - 1);
            int a = Math.min(rows - 2, (int) f);
            int k = a * 5;
            f -= a;
            // The front limit starts at the skirt's -z edge at each row height, minus clearance.
            front[row] = ReaperRig.lerp(f, rings[k + 2] - rings[k + 4], rings[k + 7] - rings[k + 9]) - clearance;
        }
        for (int i = 0; i < blackFaces.length; i += 4) {
            float lx = Float.MAX_VALUE;
            float hx = -lx;
            float ly = lx;
            float hy = -lx;
            float z = lx;
            for (int j = 0; j < 4; j++) {
                int k = blackFaces[i + j] * 3;
                lx = Math.min(lx, output[k]);
                hx = Math.max(hx, output[k]);
                ly = Math.min(ly, output[k + 1]);
                hy = Math.max(hy, output[k + 1]);
                z = Math.min(z, output[k + 2]);
            }
            // Only black faces reaching the central strip of x between -3.5 and 3.5 can push the
            // ribbon.
            if (lx > 3.5F || hx < -3.5F) {
                continue;
            }
            // The row range is widened slightly so faces whose edges land on a row boundary still
            // cover that row.
            int a = Math.max(0, (int) Math.floor((ly - ribbonAnchor) / spacing - 0.002F));
            int b = Math.min(ribbonRows - 1, (int) Math.ceil((hy - ribbonAnchor) / spacing + 0.002F));
            for (int row = a; row <= b; row++) {
                front[row] = Math.min(front[row], z);
            }
        }
        // Two 1-2-1 smoothing passes, with min so the limit never moves back toward the body; end
        // rows stay fixed.
        for (int pass = 0; pass < 2; pass++) {
            System.arraycopy(front, 0, curve, 0, front.length);
            for (int row = 1; row < ribbonRows - 1; row++) {
                front[row] = Math.min(curve[row], (curve[row - 1] + 2F * curve[row] + curve[row + 1]) / 4F);
            }
        }
        // Sway averages the x drift of ribbon points within 3 units of the ribbon tip. These
        // outputs still hold skinned values because the final loop below overwrites them. The
        // result is clamped to ±2.5 and scaled by 0.55.
        float sway = 0F;
        int count = 0;
        for (int i = 0; i < ribbon.length; i++) {
            if (ribbon[i] && ribbonRest[i * 3 + 1] > ribbonAnchor + ribbonLength - 3F) {
                sway += output[i * 3] - ribbonRest[i * 3];
                count++;
            }
        }
        sway = ReaperRig.clamp(sway / count, -2.5F, 2.5F) * 0.55F;
        arc[0] = 0F;
        for (int row = 0; row < ribbonRows; row++) {
            int k = row * 3;
            float y = ribbonAnchor + row * spacing;
            float t = ReaperRig.clamp((y - ribbonAnchor) / ribbonLength, 0F, 1F);
            // Sideways sway grows with the square of distance along the ribbon, so the anchor
            // stays put.
            curve[k] = sway * t * t;
            curve[k + 1] = y;
            curve[k + 2] = front[row] - ribbonClearance;
            // When an anchor depth is set, z holds that depth for the hold length below the
            // anchor, then smoothsteps to the draped front over the blend length.
            if (Float.isFinite(ribbonAnchorDepth)) {
                float blend = ReaperRig.clamp((y - ribbonAnchor - ribbonAnchorHold) / ribbonAnchorBlend, 0F, 1F);
                blend = blend * blend * (3F - 2F * blend);
                curve[k + 2] = ReaperRig.lerp(blend, ribbonAnchorDepth, curve[k + 2]);
            }
            // Arc stores cumulative polyline length from the anchor, so points are placed by
            // distance along the curve rather than by height.
            if (row > 0) {
                float dx = curve[k] - curve[k - 3];
                float dy = curve[k + 1] - curve[k - 2];
                float dz = curve[k + 2] - curve[k - 1];
                arc[row] = arc[row - 1] + (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
        }
        for (int i = 0; i < ribbon.length; i++) {
            if (!ribbon[i]) {
                continue;
            }
            int k = i * 3;
            // A ribbon point's rest height below the anchor is used as its arc length, clamped to
            // the ribbon length.
            float s = ReaperRig.clamp(ribbonRest[k + 1] - ribbonAnchor, 0F, ribbonLength);
            int row = 0;
            // Linear search for the segment containing that length, stopping at the second-to-last
            // row; a length past the curve's end clamps f to 1.
            while (row + 1 < ribbonRows - 1 && arc[row + 1] < s) {
                row++;
            }
            float f = ReaperRig.clamp((s - arc[row]) / (arc[row + 1] - arc[row]), 0F, 1F);
            int a = row * 3;
            // Rest x and z offsets are added on top of the curve, with z shifted by the ribbon
            // depth.
            output[k] = ReaperRig.lerp(f, curve[a], curve[a + 3]) + ribbonRest[k];
            output[k + 1] = ReaperRig.lerp(f, curve[a + 1], curve[a + 4]);
            output[k + 2] = ReaperRig.lerp(f, curve[a + 2], curve[a + 5])
                    + ribbonRest[k + 2] - ribbonDepth;
        }
    }
}
