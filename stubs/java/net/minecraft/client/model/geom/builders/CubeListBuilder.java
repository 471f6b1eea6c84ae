// Stand-in for Minecraft's CubeListBuilder: boxes with texture offsets, baked into cubes.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public class CubeListBuilder {
    private final List<float[]> boxes = new ArrayList<>();
    private int u, v;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        boxes.add(new float[] {u, v, x, y, z, w, h, d});
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        return boxes.stream().map(b -> new ModelPart.Cube((int) b[0], (int) b[1], b[2], b[3], b[4], b[5], b[6], b[7],
                0, 0, 0, false, texWidth, texHeight, EnumSet.allOf(Direction.class))).toList();
    }
}
