/*
 * Builds the stone golem's bone tree from a bundled geometry JSON and poses it each frame with
 * clips from StoneGolemAnimations. load reads the file recursively into ModelParts, keeping a
 * name-to-bone map and each bone's raw JSON as its base pose. The constructor refuses to pair
 * geometry and animations whose source hashes differ. setupAnim resets every bone to its base and
 * then applies one clip chosen from death, action or movement state. The hand and palm helpers
 * walk the same root-to-fist bone chain, so their results reflect the pose from the latest
 * setupAnim.
 */
package de.selrivik.gateway_of_doom.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.selrivik.gateway_of_doom.entity.StoneGolemEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

public final class StoneGolemModel extends EntityModel<StoneGolemRenderer.State> implements ArmedModel<StoneGolemRenderer.State> {
    private final ModelPart modelRoot;
    private final Map<String, ModelPart> bones;
    /**
     * Raw JSON for each bone, kept so animate can restore offset, rotation and scale on every
     * frame.
     */
    private final Map<String, JsonObject> bases;
    /**
     * Field initializers run after super() and before the constructor body, so the hash comparison
     * below already sees the loaded clips.
     */
    private final StoneGolemAnimations animations = new StoneGolemAnimations();

    private record Rig(ModelPart root, Map<String, ModelPart> bones, Map<String, JsonObject> bases, String sourceHash) {}

    /**
     * load runs before the super call because the root part has to be passed to EntityModel.
     */
    public StoneGolemModel() { this(load()); }

    private StoneGolemModel(Rig rig) {
        super(rig.root);
        this.modelRoot = rig.root;
        this.bones = rig.bones;
        this.bases = rig.bases;
        if (!rig.sourceHash.equals(animations.sourceHash)) throw new IllegalStateException("Stone Golem geometry/animation export mismatch");
    }

    private static Rig load() {
        try (InputStream input = StoneGolemModel.class.getResourceAsStream("/assets/gateway_of_doom/models/entity/stone_golem.json")) {
            if (input == null) throw new IllegalStateException("Stone Golem geometry is missing");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            LinkedHashMap<String, ModelPart> bones = new LinkedHashMap<>();
            LinkedHashMap<String, JsonObject> bases = new LinkedHashMap<>();
            // readPart runs before the Rig is built, so both maps are already filled when they are
            // stored.
            return new Rig(readPart(json, bones, bases), bones, bases, json.get("source_sha256").getAsString());
        } catch (IOException exception) { throw new IllegalStateException("Stone Golem geometry import failed", exception); }
    }

    private static ModelPart readPart(JsonObject data, Map<String, ModelPart> bones, Map<String, JsonObject> bases) {
        ArrayList<ModelPart.Cube> meshes = new ArrayList<>();
        // Bones with an empty surfaces array get no mesh and serve only as pivots for their
        // children.
        if (!data.getAsJsonArray("surfaces").isEmpty()) meshes.add(new SurfaceMesh(data.getAsJsonArray("surfaces")));
        LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("children")) {
            JsonObject child = element.getAsJsonObject();
            // Children are read depth-first before their parent is registered, so the bone map
            // lists descendants ahead of ancestors. A repeated name overwrites the earlier entry
            // in both maps.
            children.put(child.get("name").getAsString(), readPart(child, bones, bases));
        }
        ModelPart part = new ModelPart(meshes, children);
        JsonArray offset = data.getAsJsonArray("offset");
        // The initial pose carries only the offset; rotation and scale are applied from the base
        // data in animate.
        PartPose pose = PartPose.offset(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(), offset.get(2).getAsFloat());
        part.setInitialPose(pose);
        part.loadPose(pose);
        String name = data.get("name").getAsString();
        bones.put(name, part);
        bases.put(name, data);
        return part;
    }

    /**
     * Clip priority is death, then any action, then movement. Any action other than THROW or
     * QUICK_ATTACK plays the attack clip, timed by StoneGolemEntity.animationSeconds. When speed
     * is above 0.025, walk loops at a tenth of the walk position (position 30 gives 3 s);
     * otherwise idle loops on the age in seconds.
     */
    private void animate(float age, float walk, float speed, int action, float actionTick, float death) {
        // Reset every bone to its exported base pose before applying a clip
        for (var entry : bones.entrySet()) {
            ModelPart part = entry.getValue();
            JsonObject data = bases.get(entry.getKey());
            float[] offset = StoneGolemAnimations.array(data.getAsJsonArray("offset"));
            part.x = offset[0];
            part.y = offset[1];
            part.z = offset[2];
            // The base rotation is stored as a quaternion and converted the same way as animated
            // rotations.
            StoneGolemAnimations.rotation(part, StoneGolemAnimations.array(data.getAsJsonArray("quaternion")));
            float[] scale = StoneGolemAnimations.array(data.getAsJsonArray("scale"));
            part.xScale = scale[0];
            part.yScale = scale[1];
            part.zScale = scale[2];
        }
        // Death ticks are divided by 20 and capped at 1, so tick 10 samples 0.5 s, and any tick
        // from 20 on holds the pose at 1 s, or at the clip end if the clip is shorter.
        if (death > 0.0F) animations.apply(bones, "death", Math.min(death / 20.0F, 1.0F), false);
        else if (action != 0) animations.apply(bones, action == StoneGolemEntity.THROW ? "throw" : action == StoneGolemEntity.QUICK_ATTACK ? "quick_attack" : "attack", StoneGolemEntity.animationSeconds(action, actionTick), false);
        else animations.apply(bones, speed > 0.025F ? "walk" : "idle", speed > 0.025F ? walk * 0.1F : age / 20.0F, true);
    }

    /**
     * Applies the root, BASE, shoulder, arm and fist transforms in parent-to-child order. Each of
     * these bone names must exist, or the lookup returns null and the call fails.
     */
    public void translateToHand(StoneGolemRenderer.State state, HumanoidArm arm, PoseStack stack) {
        modelRoot.translateAndRotate(stack);
        bones.get("BASE").translateAndRotate(stack);
        String side = arm == HumanoidArm.RIGHT ? "right" : "left";
        bones.get(side + "shoulder").translateAndRotate(stack);
        bones.get(side + "arm").translateAndRotate(stack);
        bones.get(side + "fist").translateAndRotate(stack);
    }

    /**
     * Six quads forming a cube with a half-size of 5.6 pixels, 0.7 blocks across after the
     * division by 16 in compile, each face with an outward normal.
     */
    static ModelPart stoneCube() {
        return new ModelPart(List.of(new SurfaceMesh(new float[] {
                -5.6F, -5.6F, -5.6F, 0, 1, -1, 0, 0, -5.6F, -5.6F, 5.6F, 1, 1, -1, 0, 0, -5.6F, 5.6F, 5.6F, 1, 0, -1, 0, 0, -5.6F, 5.6F, -5.6F, 0, 0, -1, 0, 0,
                5.6F, -5.6F, 5.6F, 0, 1, 1, 0, 0, 5.6F, -5.6F, -5.6F, 1, 1, 1, 0, 0, 5.6F, 5.6F, -5.6F, 1, 0, 1, 0, 0, 5.6F, 5.6F, 5.6F, 0, 0, 1, 0, 0,
                -5.6F, -5.6F, 5.6F, 0, 1, 0, -1, 0, -5.6F, -5.6F, -5.6F, 1, 1, 0, -1, 0, 5.6F, -5.6F, -5.6F, 1, 0, 0, -1, 0, 5.6F, -5.6F, 5.6F, 0, 0, 0, -1, 0,
                -5.6F, 5.6F, -5.6F, 0, 1, 0, 1, 0, -5.6F, 5.6F, 5.6F, 1, 1, 0, 1, 0, 5.6F, 5.6F, 5.6F, 1, 0, 0, 1, 0, 5.6F, 5.6F, -5.6F, 0, 0, 0, 1, 0,
                5.6F, -5.6F, -5.6F, 0, 1, 0, 0, -1, -5.6F, -5.6F, -5.6F, 1, 1, 0, 0, -1, -5.6F, 5.6F, -5.6F, 1, 0, 0, 0, -1, 5.6F, 5.6F, -5.6F, 0, 0, 0, 0, -1,
                -5.6F, -5.6F, 5.6F, 0, 1, 0, 0, 1, 5.6F, -5.6F, 5.6F, 1, 1, 0, 0, 1, 5.6F, 5.6F, 5.6F, 1, 0, 0, 0, 1, -5.6F, 5.6F, 5.6F, 0, 0, 0, 0, 1 })), Map.of());
    }

    /**
     * A fresh PoseStack starts from identity, so the result is in the model's own space rather
     * than the caller's.
     */
    private Vector3f palm(String side) {
        PoseStack local = new PoseStack();
        modelRoot.translateAndRotate(local);
        bones.get("BASE").translateAndRotate(local);
        bones.get(side + "shoulder").translateAndRotate(local);
        bones.get(side + "arm").translateAndRotate(local);
        bones.get(side + "fist").translateAndRotate(local);
        // The palm point lies 0.09375 block units along the fist's local Y axis.
        return local.last().pose().transformPosition(0.0F, 0.09375F, 0.0F, new Vector3f());
    }

    void translateToStone(PoseStack stack) {
        // Midpoint of both palms: a left palm at (0,1,0) and a right palm at (2,1,0) give (1,1,0).
        // Both palms are read from the current bone poses.
        Vector3f center = palm("left").add(palm("right")).mul(0.5F);
        stack.translate(center.x, center.y, center.z);
    }

    // Quads of four vertices, each vertex stored as x, y, z, u, v, nx, ny, nz
    private static final class SurfaceMesh extends ModelPart.Cube {
        private final float[] vertices;
        /**
         * Takes the array as given, without validation. Its length must be a multiple of 8 for
         * compile, and of 32 for whole quads.
         */
        SurfaceMesh(float[] vertices) { super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class)); this.vertices = vertices; }
        /**
         * Same layout and checks as the JSON mesh in the spider web renderer: four vertices per
         * face, eight finite floats per vertex.
         */
        SurfaceMesh(JsonArray surfaces) {
            super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 1, 1, EnumSet.noneOf(Direction.class));
            this.vertices = new float[surfaces.size() * 4 * 8]; int offset = 0;
            for (JsonElement entry : surfaces) { JsonArray face = entry.getAsJsonArray(); if (face.size() != 4) throw new IllegalArgumentException("Expected a mesh quad");
                for (JsonElement entryVertex : face) { JsonArray vertex = entryVertex.getAsJsonArray(); if (vertex.size() != 8) throw new IllegalArgumentException("Expected position, UV and normal");
                    for (int j = 0; j < 8; j++) { float value = vertex.get(j).getAsFloat(); if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite mesh vertex"); vertices[offset++] = value; } } }
        }
        /**
         * Emits positions divided by 16 and transformed normals; UVs pass through unchanged.
         */
        @Override public void compile(PoseStack.Pose pose, VertexConsumer builder, int light, int overlay, int color) {
            Vector3f position = new Vector3f(), normal = new Vector3f();
            for (int i = 0; i < vertices.length; i += 8) { pose.pose().transformPosition(vertices[i] / 16.0F, vertices[i+1] / 16.0F, vertices[i+2] / 16.0F, position); normal.set(vertices[i+5], vertices[i+6], vertices[i+7]); pose.transformNormal(normal, normal); builder.addVertex(position.x, position.y, position.z, color, vertices[i+3], vertices[i+4], overlay, light, normal.x, normal.y, normal.z); }
        }
    }

    /**
     * Feeds the render state's tick-based values to animate, which resets and re-poses every bone
     * each time this is called.
     */
    @Override public void setupAnim(StoneGolemRenderer.State state) {
        super.setupAnim(state);
        animate(state.ageInTicks, state.walkAnimationPos, state.walkAnimationSpeed, state.action, state.actionTick, state.deathTick);
    }
}
