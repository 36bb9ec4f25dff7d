package com.example.generichenshin.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reflection bridge to KaMenRiderCraft's native rider-kick state machine: it sets the player's USED_ABILITY
 * attachment without a compile-time dependency on KRC.
 */
public class NativeKickStarter {
    private static boolean initialized = false;
    private static boolean initOk = false;
    private static Object usedAbilityAttachment = null;
    private static Method setDataMethod = null;

    /**
     * The lookup runs at most once. A failure is remembered, so later calls return false without
     * retrying.
     */
    private static boolean init() {
        if (initialized) return initOk;
        initialized = true;
        try {
            Class<?> attachmentTypes = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Field usedAbilityField = attachmentTypes.getDeclaredField("USED_ABILITY");
            usedAbilityField.setAccessible(true);
            // The static field holds a holder object. Its public get() is called to reach the
            // attachment type that setData expects.
            Object deferredHolder = usedAbilityField.get(null);
            Method getMethod = deferredHolder.getClass().getMethod("get");
            usedAbilityAttachment = getMethod.invoke(deferredHolder);

            Class<?> attachmentTypeIface = Class.forName("net.neoforged.neoforge.attachment.AttachmentType");
            // The method is resolved by its parameter types, so setData must be public on
            // LivingEntity or a supertype.
            setDataMethod = LivingEntity.class.getMethod("setData", attachmentTypeIface, Object.class);
            initOk = true;
            return true;
        } catch (Exception e) {
            System.err.println("[NativeKickStarter] init failed: " + e);
            return false;
        }
    }

    /**
     * Sets the USED_ABILITY attachment for player to ability, starting KRC kick state machine. Returns true if init succeeded,
     * the player is on the ground and the call didn't throw.
     */
    public static boolean startKick(net.minecraft.server.level.ServerPlayer player, String abilityName) {
        if (!init()) return false;
        try {
            // An airborne player returns false before the attachment is touched, so the kick only
            // starts from the ground.
            if (!player.onGround()) return false;
            // The ability name is stored unchanged as the attachment value.
            setDataMethod.invoke(player, usedAbilityAttachment, abilityName);
            return true;
        } catch (Exception e) {
            System.err.println("[NativeKickStarter] startKick failed: " + e);
            return false;
        }
    }
}
