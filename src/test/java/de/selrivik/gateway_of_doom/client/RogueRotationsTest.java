/*
 * Checks that RogueRotations.euler gives angles which, applied in ModelPart's zRot, yRot, xRot
 * order, rebuild the given quaternion, on two single-axis turns and one mixed rotation.
 */
package de.selrivik.gateway_of_doom.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

class RogueRotationsTest {
    @Test
    void eulerGivesTheAnglesModelPartTurnsBackIntoTheRigQuaternion() {
        float s = (float) Math.sqrt(0.5);
        // With s = sqrt(0.5), {s, 0, 0, s} is a 90-degree turn about x, so only xRot is π/2; the
        // next line turns -90 degrees about z.
        assertArrayEquals(new float[]{(float) Math.PI / 2, 0, 0}, RogueRotations.euler(new float[]{s, 0, 0, s}), 1e-5f);
        assertArrayEquals(new float[]{0, 0, (float) -Math.PI / 2}, RogueRotations.euler(new float[]{0, 0, -s, s}), 1e-5f);
        Quaternionf rig = new Quaternionf(0.1f, 0.4f, -0.3f, 0.85f).normalize();
        float[] e = RogueRotations.euler(new float[]{rig.x, rig.y, rig.z, rig.w});
        // ModelPart applies zRot, then yRot, then xRot.
        assertEquals(1.0f, Math.abs(new Quaternionf().rotationZYX(e[2], e[1], e[0]).dot(rig)), 1e-5f);
    }
}
