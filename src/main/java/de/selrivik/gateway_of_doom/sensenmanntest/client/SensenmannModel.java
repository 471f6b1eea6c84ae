/*
 * Draws the reaper rig as an entity model. A single ModelPart holds a RigMesh whose compile
 * transforms the rig's vertices by the current pose and emits them, while setupAnim poses the
 * ReaperRig through BlockbenchAnimations and sets visibility. The emissive twin reuses the same
 * rig and animation cache but draws the rig's emissive index list. When the GatewayVertexBatch
 * accepts entity records, compile fills a reusable stream of packed records, caching shared
 * positions and normals per call by epoch stamps. Otherwise it falls back to one addVertex per
 * drawn index.
 */
package de.selrivik.gateway_of_doom.sensenmanntest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.client.GatewayVertexBatch;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** 3D rig model submitted separately to normal, translucent-death and glowing-eye paths. */
public final class SensenmannModel extends EntityModel<SensenmannRenderer.State> {
    /**
     * Same ReaperRig instance that the emissive twin's mesh reads from.
     */
    private final ReaperRig rig;
    private final BlockbenchAnimations animations;
    /**
     * Created on first request by emissiveModel and null until then.
     */
    private SensenmannModel emissiveModel;

    public SensenmannModel() {
        this(new ReaperRig(), false, new BlockbenchAnimations());
    }

    private SensenmannModel(ReaperRig rig, boolean emissive, BlockbenchAnimations animations) {
        // The root part holds one cube, the RigMesh, and no children.
        super(new ModelPart(List.of(new RigMesh(rig, emissive)), Map.of()));
        this.rig = rig;
        this.animations = animations;
    }

    /** Lazily creates the model that draws only the emissive geometry, sharing this rig. */
    public SensenmannModel emissiveModel() {
        if (emissiveModel == null) emissiveModel = new SensenmannModel(rig, true, animations);
        // Visibility is copied on each request, so hiding during the soul step also hides the glow
        // draw.
        emissiveModel.root().visible = root().visible;
        return emissiveModel;
    }

    /**
     * Cube whose overridden compile emits the rig's geometry; the zero-size super call with no
     * face directions contributes nothing itself.
     */
    private static final class RigMesh extends ModelPart.Cube {
        private final ReaperRig rig;
        private final boolean emissive;
        /**
         * Pose-space copy laid out like rig.vertices(), eight floats per vertex, written and read
         * only by the addVertex path; its UV slots stay unused.
         */
        private final float[] transformed;
        /**
         * One flag per vertex marking weapon vertices, which get a darkened colour.
         */
        private final boolean[] weaponVertices;
        /**
         * Four ints per source vertex: the position x, y, z bits and the packed normal, refreshed
         * on each indexed compile.
         */
        private final int[] entityRecords;
        /**
         * Nine ints per drawn index: position 0–2, colour 3, UV 4–5, overlay 6, light 7, normal 8;
         * UV is filled once in the constructor.
         */
        private final int[] entityStream;
        private final int[] drawIndices;
        /** Unique vertex indices of the draw stream, in first-use order. */
        private final int[] drawUnique;
        private int streamColor, streamOverlay, streamLight;
        private boolean streamInitialized;
        /**
         * Map each vertex to a shared position or normal slot; stamps and records are indexed by
         * these slots and sized by vertex count.
         */
        private final int[] positionRefs;
        private final int[] normalRefs;
        private final int[] positionStamps;
        private final int[] normalStamps;
        private final int[] positionRecords;
        private final int[] normalRecords;
        /**
         * Incremented per compile; a slot whose stamp equals it has already been transformed in
         * this call.
         */
        private int transformEpoch;
        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();

        RigMesh(ReaperRig rig, boolean emissive) {
            super(0, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, false, 1.0F, 1.0F,
                    EnumSet.noneOf(Direction.class));
            this.rig = rig;
            this.emissive = emissive;
            // Each vertex occupies eight floats: position at 0–2 in pixel units, UV at 3–4, normal
            // at 5–7.
            transformed = new float[rig.vertices().length];
            // The texture UV region identifies the weapon vertices.
            weaponVertices = new boolean[rig.vertices().length / 8];
            for (int i = 0; i < weaponVertices.length; i++) {
                float u = rig.vertices()[i * 8 + 3];
                float v = rig.vertices()[i * 8 + 4];
                weaponVertices[i] = u >= 0.75F && u <= 0.78125F && v >= 0.875F && v <= 0.890625F;
            }
            entityRecords = new int[(rig.vertices().length / 8) * 4];
            positionRefs = rig.positionRefs();
            normalRefs = rig.normalRefs();
            positionStamps = new int[weaponVertices.length];
            normalStamps = new int[weaponVertices.length];
            positionRecords = new int[weaponVertices.length * 3];
            normalRecords = new int[weaponVertices.length];
            // The emissive mesh draws the rig's emissive index list instead of the full one.
            drawIndices = emissive ? rig.emissiveIndices() : rig.indices();
            entityStream = new int[drawIndices.length * 9];
            boolean[] seen = new boolean[rig.vertices().length / 8];
            int[] first = new int[drawIndices.length];
            int count = 0;
            // Collects each vertex once, so compile transforms shared vertices only once per call.
            for (int index : drawIndices) {
                if (!seen[index]) {
                    seen[index] = true;
                    first[count++] = index;
                }
            }
            drawUnique = Arrays.copyOf(first, count);
            for (int i = 0; i < drawIndices.length; i++) {
                entityStream[i * 9 + 4] = Float.floatToRawIntBits(
                        rig.vertices()[drawIndices[i] * 8 + 3]);
                entityStream[i * 9 + 5] = Float.floatToRawIntBits(
                        rig.vertices()[drawIndices[i] * 8 + 4]);
            }
        }

        // Darkens the RGB channels and keeps alpha.
        private static int darkWeaponColor(int color) {
            // White 0xFFFFFFFF becomes 0xFF9E9499: 255 × 0.62 ≈ 158, 255 × 0.58 ≈ 148, 255 × 0.6 =
            // 153.
            return (color & 0xff000000)
                    | (Math.round(((color >>> 16) & 0xff) * 0.62f) << 16)
                    | (Math.round(((color >>> 8) & 0xff) * 0.58f) << 8)
                    |  Math.round((color & 0xff) * 0.6f);
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) {
            // The try block closes the batch on every exit, including the early return after
            // addEntityRecords.
            try (GatewayVertexBatch gatewayBatch = new GatewayVertexBatch(builder)) {
            // Reassigned so that the fallback addVertex calls also go through the batch.
            builder = gatewayBatch;
            float[] vertices = rig.vertices();
            int weaponColor = darkWeaponColor(color);
            boolean indexed = gatewayBatch.acceptsEntityRecords();
            // Swap the red and blue channels for the packed record colour.
            int packedWeaponColor = (weaponColor & 0xff00ff00)
                    | ((weaponColor & 0xff) << 16) | ((weaponColor >>> 16) & 0xff);
            // 0xFF112233 becomes 0xFF332211; alpha and green stay in place.
            int packedColor = (color & 0xff00ff00)
                    | ((color & 0xff) << 16) | ((color >>> 16) & 0xff);
            // When the counter wraps to zero, all stamps are cleared and counting restarts at 1,
            // so no stale stamp can match.
            if (++transformEpoch == 0) {
                Arrays.fill(positionStamps, 0);
                Arrays.fill(normalStamps, 0);
                transformEpoch = 1;
            }
            // Colour, overlay and light words are rewritten only when they change.
            if (indexed && (!streamInitialized || streamColor != packedColor
                    || streamOverlay != overlay || streamLight != light)) {
                // Weapon vertices take the darkened colour, all others the tint.
                for (int r = 0; r < entityStream.length; r += 9) {
                    entityStream[r + 3] = weaponVertices[drawIndices[r / 9]] ? packedWeaponColor : packedColor;
                    entityStream[r + 6] = overlay;
                    entityStream[r + 7] = light;
                }
                streamColor = packedColor;
                streamOverlay = overlay;
                streamLight = light;
                streamInitialized = true;
            }
            for (int index : drawUnique) {
                int i = index * 8;
                if (indexed) {
                    int p = positionRefs[index], n = normalRefs[index], r = index * 4;
                    // A position shared by several vertices is transformed once per call; dividing
                    // by 16 turns pixels into block units.
                    if (positionStamps[p] != transformEpoch) {
                        pose.pose().transformPosition(
                                vertices[i] / 16.0F, vertices[i + 1] / 16.0F, vertices[i + 2] / 16.0F,
                                position);
                        int j = p * 3;
                        positionRecords[j] = Float.floatToRawIntBits(position.x);
                        positionRecords[j + 1] = Float.floatToRawIntBits(position.y);
                        positionRecords[j + 2] = Float.floatToRawIntBits(position.z);
                        positionStamps[p] = transformEpoch;
                    }
                    // Only shared normals are cached by stamp; a vertex with its own normal is
                    // transformed every time.
                    if (!rig.sharedNormal(index) || normalStamps[n] != transformEpoch) {
                        normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                        pose.transformNormal(normal, normal);
                        normalRecords[n] = GatewayVertexBatch.packedNormal(normal.x, normal.y, normal.z);
                        if (rig.sharedNormal(index)) normalStamps[n] = transformEpoch;
                    }
                    // Cache the four position and normal words per source vertex.
                    int j = p * 3;
                    entityRecords[r] = positionRecords[j];
                    entityRecords[r + 1] = positionRecords[j + 1];
                    entityRecords[r + 2] = positionRecords[j + 2];
                    entityRecords[r + 3] = normalRecords[n];
                } else {
                    // Fallback path: each unique vertex is transformed into transformed at its own
                    // offset.
                    pose.pose().transformPosition(
                            vertices[i] / 16.0F, vertices[i + 1] / 16.0F, vertices[i + 2] / 16.0F, position);
                    normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                    pose.transformNormal(normal, normal);
                    transformed[i] = position.x;
                    transformed[i + 1] = position.y;
                    transformed[i + 2] = position.z;
                    transformed[i + 5] = normal.x;
                    transformed[i + 6] = normal.y;
                    transformed[i + 7] = normal.z;
                }
            }
            if (indexed) {
                int stream = 0;
                // Scatters the cached vertex words into each draw slot, leaving the prepared
                // colour, UV, overlay and light words in place.
                for (int index : drawIndices) {
                    int r = index * 4;
                    entityStream[stream] = entityRecords[r];
                    entityStream[stream + 1] = entityRecords[r + 1];
                    entityStream[stream + 2] = entityRecords[r + 2];
                    entityStream[stream + 8] = entityRecords[r + 3];
                    stream += 9;
                }
                gatewayBatch.addEntityRecords(entityStream);
                return;
            }
            // UVs come straight from the rig, because transformed never receives them.
            for (int index : drawIndices) {
                int i = index * 8;
                builder.addVertex(transformed[i + 0], transformed[i + 1], transformed[i + 2],
                        weaponVertices[index] ? weaponColor : color, vertices[i + 3], vertices[i + 4],
                        overlay, light, transformed[i + 5], transformed[i + 6], transformed[i + 7]);
            }
            }
        }
    }

    @Override
    public void setupAnim(SensenmannRenderer.State state) {
        // The rig is posed after the base setup, and visibility then follows the hidden flag.
        super.setupAnim(state);
        animations.apply(rig, state);
        // Hide the model while the soul step has it hidden.
        root().visible = !state.soulStepHidden;
    }
}
