/*
 * GeckoLib renderer for the drill that turns the model by the entity's own Y rotation rather than
 * by the yaw given by the render dispatcher. It draws DeepRedDrillModel and is created by the
 * factory registered in DeepRedDrillClientSetup.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 深红电钻渲染器，模型朝向跟随实体的 Y 轴朝向。 */
public class DeepRedDrillRenderer extends GeoEntityRenderer<DeepRedDrillEntity> {

    private static boolean renderLogged = false;

    public DeepRedDrillRenderer(EntityRendererProvider.Context context) {
        super(context, new DeepRedDrillModel());
    }

    @Override
    public void render(DeepRedDrillEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The flag is static, so only the first render call across all drills is logged.
        if (!renderLogged) {
            renderLogged = true;
            GenericHenshinMod.LOGGER.info("DeepRedDrillRender: 渲染器首次调用（模型渲染路径已启用）");
        }
        // pushPose and popPose keep this rotation from leaking into later rendering. The yaw
        // passed on is 0, so the facing comes only from the -getYRot turn that the server sets in
        // tick.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        poseStack.scale(1.0F, 1.0F, 1.0F);
        super.render(entity, 0.0F, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
