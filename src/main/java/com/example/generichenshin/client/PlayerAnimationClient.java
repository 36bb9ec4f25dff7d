package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.AnimationSerializing;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Plays the henshin, skill and combo animations the server names in PlayerAnimationPacket on the
 * player with that entity id, and stops them on StopPlayerAnimationPacket. Animations come from
 * the mod's own animation file, read the way MobSkillAnimationClient reads its file.
 */
public final class PlayerAnimationClient {
    private static final ResourceLocation ANIMATION_FILE = ResourceLocation.fromNamespaceAndPath(
            GenericHenshinMod.MODID, "player_animations/generic_henshin.animation.json"
    );
    /**
     * Above the default layer priorities, so the mod's animation wins over other layers while it
     * plays.
     */
    private static final int LAYER_PRIORITY = 1000;
    /**
     * Parsed animations by name. Stays empty until the file is read; an empty result is not kept,
     * so a later play tries the file again.
     */
    private static final Map<String, KeyframeAnimation> ANIMATIONS = new ConcurrentHashMap<>();
    /** Player entity id to the layer this class added to that player, so a new one replaces it. */
    private static final Map<Integer, KeyframeAnimationPlayer> ACTIVE_LAYERS = new ConcurrentHashMap<>();

    private PlayerAnimationClient() {}

    /**
     * Run once in client setup. The layer is added straight to each player's own AnimationStack
     * (PlayerAnimationAccess.getPlayerAnimLayer), so there is no factory to register; this reads
     * the animation file ahead of the first henshin.
     */
    public static void registerLayerFactory() {
        // Calling animations() reads the file. A count of 0 means the file was missing or
        // unreadable, and the next play() tries again.
        GenericHenshinMod.LOGGER.info("PlayerAnimationClient: {} player animations loaded", animations().size());
    }

    /** Plays the named animation once on the player with this id; unknown names and entities do nothing. */
    public static void play(int entityId, String animationName) {
        AbstractClientPlayer player = findPlayer(entityId);
        // A player not in the client level, or a null or empty name, plays nothing.
        if (player == null || animationName == null || animationName.isEmpty()) return;
        KeyframeAnimation animation = animations().get(animationName);
        if (animation == null) {
            GenericHenshinMod.LOGGER.debug("PlayerAnimationClient: unknown animation {}", animationName);
            return;
        }
        try {
            AnimationStack stack = PlayerAnimationAccess.getPlayerAnimLayer(player);
            // Played once: the server sends StopPlayerAnimationPacket when the lock ends.
            KeyframeAnimationPlayer layer = new KeyframeAnimationPlayer(animation, 0, false);
            // The old layer is taken off the stack, so a player never carries two layers from this
            // class.
            KeyframeAnimationPlayer old = ACTIVE_LAYERS.put(entityId, layer);
            if (old != null) stack.removeLayer(old);
            stack.addAnimLayer(LAYER_PRIORITY, layer);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Failed to play player animation {} on {}: {}", animationName, entityId, t.toString());
        }
    }

    /** Removes the layer play() added to this player, if any. */
    public static void stop(int entityId) {
        // The entry is removed even when the player can no longer be found, so no stale layer
        // stays in the map.
        KeyframeAnimationPlayer layer = ACTIVE_LAYERS.remove(entityId);
        if (layer == null) return;
        AbstractClientPlayer player = findPlayer(entityId);
        if (player == null) return;
        try {
            PlayerAnimationAccess.getPlayerAnimLayer(player).removeLayer(layer);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Failed to stop player animation on {}: {}", entityId, t.toString());
        }
    }

    /** A player leaving the client level takes its layers with it, so its entry is dropped. */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only leaves from a client level count. The map is keyed by client entity ids.
        if (event.getLevel().isClientSide()) ACTIVE_LAYERS.remove(event.getEntity().getId());
    }

    private static AbstractClientPlayer findPlayer(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // No client level (for example in menus) means no player to animate.
        if (mc.level == null) return null;
        Entity entity = mc.level.getEntity(entityId);
        return entity instanceof AbstractClientPlayer player ? player : null;
    }

    private static Map<String, KeyframeAnimation> animations() {
        // An empty map triggers a read on every call, so a failed load is retried. putIfAbsent
        // keeps the first entry if two reads overlap.
        if (ANIMATIONS.isEmpty()) {
            for (KeyframeAnimation animation : loadAnimations(ANIMATION_FILE)) {
                // The first animation with a name wins, as in MobSkillAnimationClient.
                if (animation.getName() != null) ANIMATIONS.putIfAbsent(animation.getName(), animation);
            }
        }
        return ANIMATIONS;
    }

    private static List<KeyframeAnimation> loadAnimations(ResourceLocation location) {
        try {
            Optional<Resource> resourceOpt = Minecraft.getInstance().getResourceManager().getResource(location);
            if (resourceOpt.isEmpty()) {
                GenericHenshinMod.LOGGER.warn("PlayerAnimationClient: animation file {} not found", location);
                return Collections.emptyList();
            }
            try (BufferedReader br = resourceOpt.get().openAsReader()) {
                return AnimationSerializing.deserializeAnimation(br);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("PlayerAnimationClient: cannot read {}: {}", location, t.toString());
            return Collections.emptyList();
        }
    }
}
