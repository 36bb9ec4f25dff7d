package com.example.generichenshin.blade;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/**
 * Draws the Blade henshin effect (the card gate flying through the player) as a flat,
 * translucent, full-bright quad the size of the entity, turned with the owner's facing.
 */
public class BladeHenshinEffectRenderer extends EntityRenderer<BladeHenshinEffectEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "generic_henshin", "textures/entity/blade_henshin_effect.png"
    );

    // Same as the entity type's size (1.2 x 2.2 blocks).
    private static final float WIDTH = 1.2F;
    private static final float HEIGHT = 2.2F;
    /**
     * 200 out of 255, so the quad is about 78% opaque.
     */
    private static final int ALPHA = 200;

    public BladeHenshinEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The effect casts no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(BladeHenshinEffectEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(BladeHenshinEffectEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // The server moves the entity one block above the owner's feet; lowering the quad by half
        // its height makes it span the owner's body.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-entity.getYRot())));
        poseStack.translate(0, -HEIGHT * 0.5F, 0);

        // A translucent render type, so ALPHA blends with what is behind the quad.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(TEXTURE));
        var pose = poseStack.last();
        // 0.6, so the quad spans x from -0.6 to 0.6, centred on the entity.
        float halfW = WIDTH * 0.5F;
        // Full block and sky light, so the effect glows in the dark.
        int light = 0xF000F0;

        // Corners run bottom-left, bottom-right, top-right, top-left, all facing +Z. v = 1 at the
        // bottom keeps the texture upright.
        consumer.addVertex(pose, -halfW, 0, 0).setColor(255, 255, 255, ALPHA).setUv(0, 1)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(pose, halfW, 0, 0).setColor(255, 255, 255, ALPHA).setUv(1, 1)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(pose, halfW, HEIGHT, 0).setColor(255, 255, 255, ALPHA).setUv(1, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(pose, -halfW, HEIGHT, 0).setColor(255, 255, 255, ALPHA).setUv(0, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);

        // Popped before super.render so the name tag is not turned with the quad.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
