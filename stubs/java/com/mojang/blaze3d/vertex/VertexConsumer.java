// Stand-in for Blaze3D's VertexConsumer: the vertex-building calls; the defaults draw nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer NONE = new VertexConsumer() {
    };

    /**
     * Blaze3D leaves these basic setters abstract so each consumer stores the data; these defaults
     * drop every value and return this.
     */
    default VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer setColor(int r, int g, int b, int a) {
        return setColor(a << 24 | r << 16 | g << 8 | b);
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setUv1(int u, int v) {
        return this;
    }

    default VertexConsumer setUv2(int u, int v) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >>> 16);
    }

    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >>> 16);
    }

    default VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    default VertexConsumer setUv3(float u, float v) {
        return this;
    }

    default VertexConsumer setLineWidth(float width) {
        return this;
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }
}
