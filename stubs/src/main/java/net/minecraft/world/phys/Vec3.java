// Stand-in for Minecraft's Vec3 (immutable 3D vector): only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/**
 * Keeps only the vector math this mod calls, far fewer members than Minecraft's Vec3. Its
 * directionFromRotation uses double Math.sin and Math.cos, where Minecraft computes in float
 * through Mth's sine table, so the results can differ slightly.
 */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Centre of the block's bottom face. */
    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** Unit look vector for a pitch (xRot) and yaw (yRot) in degrees; yaw 0 faces +Z, yaw 90 faces -X. */
    public static Vec3 directionFromRotation(float pitch, float yaw) {
        double yawCos = Math.cos(-yaw * (Math.PI / 180.0) - Math.PI);
        double yawSin = Math.sin(-yaw * (Math.PI / 180.0) - Math.PI);
        double horizontal = -Math.cos(-pitch * (Math.PI / 180.0));
        double vertical = Math.sin(-pitch * (Math.PI / 180.0));
        return new Vec3(yawSin * horizontal, vertical, yawCos * horizontal);
    }

    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }

    public Vec3 subtract(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }

    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }

    public Vec3 reverse() { return scale(-1.0); }

    public Vec3 normalize() {
        double len = length();
        return len < 1.0E-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }

    public double length() { return Math.sqrt(lengthSqr()); }

    public double lengthSqr() { return x * x + y * y + z * z; }

    public double distanceToSqr(Vec3 o) {
        double dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
