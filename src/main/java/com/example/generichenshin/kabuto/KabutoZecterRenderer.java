/*
 * Draws the Zecter entity with GeckoLib through KabutoZecterModel. It first rotates the pose stack
 * according to the entity's synced mode, then hands off to the standard GeckoLib render.
 */
package com.example.generichenshin.kabuto;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Kabuto Zecter 渲染器。
 *
 * 模式 0（地面）：绕 Z 轴旋转 90 度，使模型向左平躺；
 * 其他模式（空中）：绕 X 轴旋转 -90 度。
 */
public class KabutoZecterRenderer extends GeoEntityRenderer<KabutoZecterEntity> {

    public KabutoZecterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new KabutoZecterModel());
    }

    @Override
    public void render(KabutoZecterEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (entity.getMode() == 0) {
            // 地面：竖立状态逆时针转 90 度，使其向左平躺
            poseStack.mulPose(Axis.ZP.rotationDegrees(90.0f));
        } else {
            // 空中：绕 X 轴转 -90 度
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f));
        }
        // The rotation is multiplied into the caller's pose stack before delegating, so the whole
        // model is drawn in the rotated frame.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
