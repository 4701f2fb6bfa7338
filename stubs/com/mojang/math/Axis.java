// Stand-in for Minecraft 1.21.1 (Mojang math): Axis, rotations about the unit axes as quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

/**
 * Only XP and YP are given here; the real Axis also has XN, YN, ZN and ZP.
 */
@FunctionalInterface
public interface Axis {
    Axis XP = rad -> new Quaternionf().rotationX(rad);
    Axis YP = rad -> new Quaternionf().rotationY(rad);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
