/*
 * Renders the Zecter item through GeckoLib's item renderer, adding a single pose change for held
 * views before handing off to the base renderer.
 */
package com.example.generichenshin.kabuto;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 扎克特 Zecter 物品渲染器。
 *
 * 手持时绕 X 轴旋转 -90°。
 */
public class KabutoZecterItemRenderer extends GeoItemRenderer<KabutoZecterItem> {

    public KabutoZecterItemRenderer(GeoModel<KabutoZecterItem> model) {
        super(model);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext,
                             PoseStack poseStack, MultiBufferSource bufferSource,
                             int packedLight, int packedOverlay) {
        // 第一/第三人称手持视角下翻转模型
        if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            // The rotation is applied to the pose stack before the base call, so the base render
            // draws with it. Contexts other than these four hand views, such as GUI or ground, are
            // drawn unrotated.
            poseStack.mulPose(Axis.XP.rotationDegrees(-90));
        }
        super.renderByItem(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
