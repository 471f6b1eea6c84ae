// Stand-in for Blaze3D's PoseStack: a real stack of pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose last = last();
        poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
        // Blaze3D keeps the normal matrix for a uniform positive scale; here it always takes the
        // reciprocals.
        last().normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void rotate(Quaternionfc rotation) {
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    public record Pose(Matrix4f pose, Matrix3f normal) {
        public Vector3f transformNormal(Vector3f source, Vector3f target) {
            return normal.transform(source, target).normalize();
        }
    }
}
