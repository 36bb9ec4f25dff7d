/*
 * Draws Darkwing entities with GeckoLib through DarkwingModel. Its only addition is a one-time log
 * on the first render call, before the standard GeckoLib rendering.
 */
package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Darkwing 渲染器 — 客户端专属，负责将 DarkwingEntity 渲染为黑暗翼模型。
 * 首次渲染时记录一次日志。
 */
public class DarkwingRenderer extends GeoEntityRenderer<DarkwingEntity> {

    /**
     * Static, so the message is logged once per game run across all renderer instances and
     * entities, not once per entity.
     */
    private static boolean renderLogged = false;

    public DarkwingRenderer(EntityRendererProvider.Context context) {
        super(context, new DarkwingModel());
    }

    @Override
    public void render(DarkwingEntity entityIn, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (!renderLogged) {
            renderLogged = true;
            GenericHenshinMod.LOGGER.info("DarkwingRender: 渲染器首次调用（黑暗翼模型渲染路径已启用）");
        }
        super.render(entityIn, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
