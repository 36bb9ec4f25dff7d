/*
 * Draws the card entity as a single translucent textured quad, lit at full brightness. The quad
 * follows the entity's yaw and pitch, bobs up and down, and fades and shrinks as getFadeProgress
 * rises from 0 to 1. All pose changes sit between pushPose and popPose, so they do not affect
 * super.render or other entities.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.decade.DecadeCardEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/** 帝骑卡牌实体渲染器：使用自定义 2D 卡牌贴图（半透明，UV 填满全图）。 */
public class DecadeCardRenderer extends EntityRenderer<DecadeCardEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "generic_henshin", "textures/entity/decade_card.png"
    );

    // 卡牌显示大小（方块单位）
    private static final float CARD_WIDTH = 2.5F;
    private static final float CARD_HEIGHT = 3.5F;
    // 最大不透明度（0-255）
    private static final int ALPHA = 122;

    public DecadeCardRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is drawn under the floating card.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(DecadeCardEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(DecadeCardEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Every exit path must pop this pose, including the early return below, or the stack would
        // be left unbalanced.
        poseStack.pushPose();

        // 随实体的 yaw / pitch 旋转卡牌
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-entity.getYRot())));
        poseStack.mulPose(new Quaternionf().rotationX((float) Math.toRadians(-entity.getXRot())));

        // 飘浮动画
        float floatOffset = (float) Math.sin((entity.tickCount + partialTicks) * 0.1) * 0.05F;
        poseStack.translate(0, floatOffset, 0);

        // 计算填充进度和透明度
        float fillPercent = entity.getFadeProgress(partialTicks);
        // 随着填充完成，透明度降低直至 0
        int alpha = (int)(ALPHA * (1.0f - fillPercent));
        if (alpha <= 0) {
            poseStack.popPose();
            return;
        }

        // 消散动画：填充完成时微微缩小并快速消散
        float dispFactor = 1.0f - fillPercent * 0.15f;
        poseStack.scale(dispFactor, dispFactor, dispFactor);

        // 自定义 2D 卡牌渲染（半透明 + UV 填满全图）
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(TEXTURE));
        var pose = poseStack.last();

        float halfW = CARD_WIDTH * 0.5F;

        // This packed value has block light and sky light both at the maximum of 15, so the card
        // ignores world lighting.
        int light = 0xF000F0;  // 全亮度，卡牌发光
        int r = 255, g = 255, b = 255;

        // 四个顶点，UV 使用 (0,1), (1,1), (1,0), (0,0) 填满整张贴图
        consumer.addVertex(pose, -halfW, 0, 0)
            .setColor(r, g, b, alpha)
            .setUv(0, 1)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 0, 1);

        consumer.addVertex(pose, halfW, 0, 0)
            .setColor(r, g, b, alpha)
            .setUv(1, 1)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 0, 1);

        consumer.addVertex(pose, halfW, CARD_HEIGHT, 0)
            .setColor(r, g, b, alpha)
            .setUv(1, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 0, 1);

        consumer.addVertex(pose, -halfW, CARD_HEIGHT, 0)
            .setColor(r, g, b, alpha)
            .setUv(0, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 0, 1);

        poseStack.popPose();
        // Called after popPose, so the name tag and other base rendering use the entity's
        // unrotated, unscaled pose.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
