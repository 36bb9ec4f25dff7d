// Stand-in for Minecraft's Explosion: damages and pushes the entities around the centre; blocks are never broken.
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Every entity but the source within twice the radius is hurt and pushed, more the closer it is (no blocks to shield it). */
    void explode() {
        double reach = radius * 2.0;
        if (reach <= 0) return;
        Vec3 center = new Vec3(x, y, z);
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        DamageSource damage = level.damageSources().explosion(source, source);
        // No ignoreExplosion check here, unlike Minecraft, so every entity in range is hurt and
        // pushed.
        for (Entity e : level.getEntities(source, box)) {
            double dist = Math.sqrt(e.distanceToSqr(center)) / reach;
            if (dist > 1.0) continue;
            Vec3 push = e.position().add(0, e.getEyePosition().y - e.getY(), 0).subtract(center);
            if (push.length() == 0) continue;
            double impact = 1.0 - dist;
            e.hurt(damage, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            e.setDeltaMovement(e.getDeltaMovement().add(push.normalize().scale(impact)));
        }
    }
}
