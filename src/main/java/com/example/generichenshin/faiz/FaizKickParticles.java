/*
 * Draws a hit mark of dust particles on the server: a ring plus one straight line through its
 * centre, lying in a plane perpendicular to a given normal. Both public methods find the target's
 * mid-height point and pass a centre and a normal to spawnHitSymbolAt. That method builds two
 * in-plane axes and splits the configured particle count between the ring and the line. Radius,
 * count, size and colour are read from HenshinConfig on each call.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.config.HenshinConfig;

import java.util.Random;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 仮面ライダーファイズ 踢击命中符号粒子
 * 由圆环 + 一条斜线组成，半径、粒子数、大小与颜色取自 HenshinConfig。
 */
public final class FaizKickParticles {

    private static final Random RAND = new Random();

    private FaizKickParticles() {}

    private static double symbolRadius() { return HenshinConfig.getFaizSymbolRadius(); }
    private static int symbolParticleCount() { return HenshinConfig.getFaizSymbolParticleCount(); }
    private static float symbolParticleSize() { return (float) HenshinConfig.getFaizSymbolParticleSize(); }

    // 颜色取自配置 (0-255 -> 0-1)
    private static Vector3f symbolColor() {
        return new Vector3f(
            HenshinConfig.getFaizSymbolColorRed() / 255.0f,
            HenshinConfig.getFaizSymbolColorGreen() / 255.0f,
            HenshinConfig.getFaizSymbolColorBlue() / 255.0f
        );
    }

    private static DustParticleOptions symbolDust() {
        return new DustParticleOptions(symbolColor(), symbolParticleSize());
    }

    /** 在目标半身高处生成符号，符号平面垂直于命中方向。 */
    public static void spawnHitSymbol(ServerLevel level, LivingEntity target, Vec3 hitDirection) {
        double x = target.getX();
        // Mid-height of the bounding box: a target 1.8 tall standing at y=64 gives y=64.9.
        double y = target.getY() + target.getBbHeight() * 0.5;
        double z = target.getZ();
        spawnHitSymbolAt(level, new Vec3(x, y, z), hitDirection.normalize());
    }

    /** 符号中心沿 (目标中心 - hitDirection) 的方向偏移 1.2 格。 */
    public static void spawnHitSymbolBehind(ServerLevel level, LivingEntity target, Vec3 hitDirection) {
        double x = target.getX();
        double y = target.getY() + target.getBbHeight() * 0.5;
        double z = target.getZ();
        Vec3 center = new Vec3(x, y, z);
        // The offset direction is the centre minus the hit vector. That same vector, not the hit
        // direction, becomes the symbol's normal.
        Vec3 behind = center.subtract(hitDirection);
        // Guards against normalising a zero vector when hitDirection equals the centre position,
        // falling back to straight up.
        if (behind.lengthSqr() < 0.0001) behind = new Vec3(0, 1, 0);
        center = center.add(behind.normalize().scale(1.2));
        spawnHitSymbolAt(level, center, behind.normalize());
    }

    private static void spawnHitSymbolAt(ServerLevel level, Vec3 center, Vec3 normal) {
        Vec3 worldUp = new Vec3(0, 1, 0);
        // Within about 25 degrees of vertical, crossing with up would give a near-zero axis, so
        // the x axis is used instead.
        if (Math.abs(normal.dot(worldUp)) > 0.9) {
            worldUp = new Vec3(1, 0, 0);
        }
        Vec3 tangent1 = normal.cross(worldUp).normalize();
        Vec3 tangent2 = tangent1.cross(normal).normalize();

        // 70% of the particles, rounded down, go to the ring and the rest to the line: a count of
        // 20 gives 14 and 6.
        int ringCount = (int) (symbolParticleCount() * 0.7);
        int lineCount = symbolParticleCount() - ringCount;

        for (int i = 0; i < ringCount; i++) {
            double angle = ((double) i / ringCount) * Math.PI * 2;
            double rx = Math.cos(angle) * symbolRadius();
            double ry = Math.sin(angle) * symbolRadius();
            double px = center.x + tangent1.x * rx + tangent2.x * ry;
            double py = center.y + tangent1.y * rx + tangent2.y * ry;
            double pz = center.z + tangent1.z * rx + tangent2.z * ry;
            level.sendParticles(symbolDust(), px, py, pz, 1, 0, 0, 0, 0);
        }

        // The line follows the diagonal at 45 degrees between the two axes and reaches 0.85 of the
        // radius on each side of the centre.
        Vec3 diag1 = tangent1.add(tangent2).normalize();
        double line1Len = symbolRadius() * 0.85;
        for (int i = 0; i < lineCount; i++) {
            // Spreads t evenly from -1 to 1 across the particles; a single particle sits at -1.
            double t = -1.0 + 2.0 * ((double) i / Math.max(1, lineCount - 1));
            double px = center.x + diag1.x * t * line1Len;
            double py = center.y + diag1.y * t * line1Len;
            double pz = center.z + diag1.z * t * line1Len;
            level.sendParticles(symbolDust(), px, py, pz, 1, 0, 0, 0, 0);
        }
    }

}
