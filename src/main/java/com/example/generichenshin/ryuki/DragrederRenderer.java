/*
 * Draws DragrederEntity through GeckoLib with a new DragrederModel, and logs a single message the
 * first time any dragon renders before passing the call to the standard GeckoLib render.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DragrederRenderer extends GeoEntityRenderer<DragrederEntity> {

    /**
     * Static, so one flag is shared by all renderer instances, and this code never resets it.
     */
    private static boolean renderLogged = false;

    public DragrederRenderer(EntityRendererProvider.Context context) {
        super(context, new DragrederModel());
    }

    @Override
    public void render(DragrederEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!renderLogged) {
            renderLogged = true;
            GenericHenshinMod.LOGGER.info("DragrederRender: 渲染器首次调用（龙模型渲染路径已启用）");
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
