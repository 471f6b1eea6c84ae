package de.selrivik.gateway_of_doom.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Turns the rigs' quaternions into ModelPart angles. */
final class RogueRotations {
    private RogueRotations() {
    }

    /**
     * q is {x, y, z, w}. ModelPart applies zRot, then yRot, then xRot, so the angles are the ZYX
     * decomposition: {xRot, yRot, zRot} in radians.
     */
    static float[] euler(float[] q) {
        Vector3f e = new Quaternionf(q[0], q[1], q[2], q[3]).normalize().getEulerAnglesZYX(new Vector3f());
        return new float[]{e.x, e.y, e.z};
    }
}
