/*
 * Plays named keyframe animations on mobs when the server sends MobSkillAnimationPacket. handle
 * moves onto the client thread, drops layers of mobs that are gone, and resolves the target mob by
 * id. playMobAnimation then looks the name up in a single animation file, which is loaded once and
 * cached. Each mob keeps at most one layer in ACTIVE_LAYERS, and a new animation replaces the old
 * one. Load failures give an empty list, and play failures are only logged.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.MobSkillAnimationPacket;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.AnimationSerializing;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class MobSkillAnimationClient {
    /**
     * This is the only file searched for animation names. It lives in another mod's namespace and
     * is read through the client resource manager.
     */
    private static final ResourceLocation KRC_DEFAULT_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "player_animations/default.animation.json"
    );
    /**
     * Keyed by file location. computeIfAbsent stores whatever loadAnimations returns, including an
     * empty list after a failure, so a failed file is not retried for the rest of the session.
     */
    private static final Map<ResourceLocation, List<KeyframeAnimation>> ANIMATION_CACHE = new ConcurrentHashMap<>();
    /**
     * Maps mob entity id to that mob's current layer, so a new animation replaces the old one
     * instead of stacking. Entries of mobs no longer in the level are dropped when a packet
     * arrives.
     */
    private static final Map<Integer, KeyframeAnimationPlayer> ACTIVE_LAYERS = new ConcurrentHashMap<>();

    private MobSkillAnimationClient() {}

    public static void handle(MobSkillAnimationPacket packet, IPayloadContext context) {
        // The work runs on the client main thread, where reading mc.level and its entities is
        // expected.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            ACTIVE_LAYERS.keySet().removeIf(id -> mc.level.getEntity(id) == null);
            Entity entity = mc.level.getEntity(packet.entityId());
            // Unknown ids and entities that are not Mob instances, such as players, are silently
            // ignored.
            if (!(entity instanceof Mob mob)) return;
            playMobAnimation(mob, packet.animationName());
        });
    }

    private static void playMobAnimation(Mob mob, String animationName) {
        try {
            AnimationStack stack = MobAnimationAccess.getMobAnimLayer(mob);
            // The search is linear and the first animation with a matching name wins. If no name
            // matches, the loop ends without touching the mob's existing layer.
            for (KeyframeAnimation animation : ANIMATION_CACHE.computeIfAbsent(KRC_DEFAULT_ANIMATION, MobSkillAnimationClient::loadAnimations)) {
                if (!animationName.equals(animation.getName())) continue;

                // Only the kick-loop animation repeats. Every other animation starts at tick 0 and
                // plays once.
                boolean loop = "default.kick_loop".equals(animationName);
                KeyframeAnimationPlayer player = new KeyframeAnimationPlayer(animation, 0, loop);
                // put returns the mob's previous player, which is removed from the stack before
                // the new one is added at priority 0, so the layers never pile up.
                KeyframeAnimationPlayer old = ACTIVE_LAYERS.put(mob.getId(), player);
                if (old != null) {
                    stack.removeLayer(old);
                }
                stack.addAnimLayer(0, player);
                return;
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Failed to play mob skill animation {} on {}: {}", animationName, mob, t.toString());
        }
    }

    /**
     * Returns an empty list both when the resource is missing and when reading or parsing throws.
     * The reader is closed by try-with-resources on every path.
     */
    private static List<KeyframeAnimation> loadAnimations(ResourceLocation location) {
        try {
            Optional<Resource> resourceOpt = Minecraft.getInstance().getResourceManager().getResource(location);
            if (resourceOpt.isEmpty()) return Collections.emptyList();
            try (BufferedReader br = resourceOpt.get().openAsReader()) {
                return AnimationSerializing.deserializeAnimation(br);
            }
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }
}
