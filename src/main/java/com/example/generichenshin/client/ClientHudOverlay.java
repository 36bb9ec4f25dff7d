/*
 * Draws a HUD layer showing a form-switch preview and, while kick mode is on and the player is
 * transformed, punch and kick ability slots. Transform state, hide flags and both icons are cached
 * and recomputed only after the configured tick interval, or sooner when an equipment change on
 * the local player resets lastCheckTick. Icons come from the form's ability icons, with fixed KRC
 * textures or a rider logo as fallbacks; an active time stop swaps the punch icon for its skill
 * icon. The preview reads the form list and index from ClientGameEvents and shows the previous,
 * selected and next form as item icons.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.compat.FormAbilityHelper;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.ZioTimeStopService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public final class ClientHudOverlay {
    /**
     * Textures live in the kamenridercraft namespace; HOLDER is the 18x18 frame drawn behind each
     * 14x14 icon.
     */
    private static final ResourceLocation HOLDER = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/gui/hud/ability_overlay.png");
    private static final ResourceLocation PUNCH_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/punch.png");
    private static final ResourceLocation KICK_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/rider_kick.png");
    private static final ResourceLocation ZIO_WATCH_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/zi_o_ridewatch.png");

    /**
     * Keyed by normalized logo id; stores the resolved result, including the KICK_ICON fallback,
     * so each logo's texture is probed once.
     */
    private static final Map<String, ResourceLocation> RIDER_ICON_CACHE = new HashMap<>();
    /**
     * Keyed by form id; ids that don't resolve to an item are stored as barrier stacks.
     */
    private static final Map<String, ItemStack> PREVIEW_ITEM_CACHE = new HashMap<>();
    private static boolean transformedCache;
    private static boolean hidePunchCache;
    private static boolean hideKickCache;
    private static ResourceLocation punchIconCache;
    private static ResourceLocation kickIconCache;
    /**
     * -1 forces a refresh on the next render; onEquipmentChange sets it back to -1.
     */
    private static long lastCheckTick = -1;

    private ClientHudOverlay() {}

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("generic_henshin", "henshin_hud"), ClientHudOverlay::render);
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof LocalPlayer) {
            lastCheckTick = -1;
        }
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !HenshinConfig.isHudEnabled()) {
            return;
        }
        LocalPlayer player = minecraft.player;
        long ticks = player.tickCount;
        // A negative delta, as when tickCount drops below the stored tick, also forces a refresh.
        long delta = ticks - lastCheckTick;
        // Recompute cached HUD state only every configured interval or after an equipment change
        if (lastCheckTick < 0 || delta < 0 || delta >= HenshinConfig.getHudTransformCheckInterval()) {
            lastCheckTick = ticks;
            // ensureInit is checked first, so isTransformed is only called once the KRC compat
            // layer reports ready.
            transformedCache = KrcCompat.ensureInit() && KrcCompat.isTransformed(player);
            hidePunchCache = FormAbilityHelper.shouldHidePunch();
            hideKickCache = FormAbilityHelper.shouldHideKick();
            ResourceLocation punch = getFormAbilityIcon(2, PUNCH_ICON, player);
            if (ZioTimeStopService.isTimeStopActive(player)) {
                ResourceLocation skillIcon = ZioTimeStopService.getSkillIcon(player);
                if (skillIcon != null) punch = skillIcon;
            }
            punchIconCache = punch;
            kickIconCache = getFormAbilityIcon(1, getRiderKickIcon(player), player);
        }
        // The preview is drawn whether or not kick mode is on or the player is transformed.
        renderSwitchPreview(graphics, minecraft);
        if (ClientGameEvents.isKickModeLocal() && transformedCache) {
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            // Slots sit at 22% of width and 87.5% of height, moved 7 pixels to centre a 14-pixel
            // icon; e.g. a 400x240 GUI puts the punch slot at (81, 203) and the kick slot 41
            // pixels to its right.
            int centerX = (int) (width * 0.22);
            int y = (int) (height * 0.875);
            int x = centerX - 7;
            y -= 7;
            if (!hidePunchCache) {
                drawSlot(graphics, x, y, punchIconCache, ClientGameEvents.punchCooldown);
            }
            if (!hideKickCache) {
                drawSlot(graphics, x + 41, y, kickIconCache, ClientGameEvents.kickCooldown);
            }
        }
    }

    private static ResourceLocation getRiderKickIcon(LocalPlayer player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        // Only boots that KRC reports as a belt can give a rider logo; anything else falls back to
        // the kick icon.
        if (boots.isEmpty() || !KrcCompat.isBelt(boots.getItem())) {
            return KICK_ICON;
        }
        String series = KrcCompat.getRiderName(boots.getItem());
        if (series == null || series.isEmpty()) {
            return KICK_ICON;
        }
        String logoId = FormAbilityHelper.normalizeLogoName(series);
        ResourceLocation cached = RIDER_ICON_CACHE.get(logoId);
        if (cached != null) {
            return cached;
        }
        ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/" + logoId + "_logo.png");
        // The texture is probed in the resource manager so a missing logo falls back to the kick
        // icon.
        ResourceLocation resolved = Minecraft.getInstance().getResourceManager().getResource(candidate).isPresent() ? candidate : KICK_ICON;
        RIDER_ICON_CACHE.put(logoId, resolved);
        return resolved;
    }

    // slot: 1 = kick, 2 = punch
    private static ResourceLocation getFormAbilityIcon(int slot, ResourceLocation fallback, LocalPlayer player) {
        // In kick mode the replica ability for this slot picks the icon, with the replica rider
        // logo as an extra fallback for the kick slot; otherwise the client's ability for the slot
        // is used.
        if (ClientGameEvents.isKickModeLocal()) {
            String abilityId = FormAbilityHelper.resolveReplicaAbility(player, slot == 1);
            Object icon = abilityId != null ? FormAbilityHelper.getAbilityIcon(abilityId) : null;
            if (icon != null) {
                return (ResourceLocation) icon;
            }
            if (slot == 1) {
                ResourceLocation riderLogo = FormAbilityHelper.getReplicaRiderLogo(player);
                if (riderLogo != null) {
                    return riderLogo;
                }
            }
            return fallback;
        }
        String abilityId = FormAbilityHelper.getClientAbility(slot);
        Object icon = abilityId != null ? FormAbilityHelper.getAbilityIcon(abilityId) : null;
        return icon != null ? (ResourceLocation) icon : fallback;
    }

    public static ResourceLocation getRiderSeriesLogo() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return KICK_ICON;
        return getRiderKickIcon(minecraft.player);
    }

    private static void renderSwitchPreview(GuiGraphics graphics, Minecraft minecraft) {
        if (!ClientGameEvents.isSwitchPreviewVisible()) return;
        List<String> formIds = ClientGameEvents.getPreviewFormIds();
        if (formIds == null || formIds.isEmpty()) return;

        int currentIndex = ClientGameEvents.getPreviewIndex();
        int total = formIds.size();
        // currentIndex is already wrapped; floorMod keeps the neighbour indexes in range, e.g.
        // index 0 of 3 forms shows 2, 0, 1.
        int safeCurrent = Math.floorMod(currentIndex, total);
        int leftIndex = Math.floorMod(currentIndex - 1, total);
        int rightIndex = Math.floorMod(currentIndex + 1, total);

        int left = 4;
        // Anchored 34 scaled pixels above the bottom-left corner.
        int top = minecraft.getWindow().getGuiScaledHeight() - 34;

        ItemStack leftStack = PREVIEW_ITEM_CACHE.computeIfAbsent(formIds.get(leftIndex), ClientHudOverlay::itemFor);
        ItemStack selectedStack = PREVIEW_ITEM_CACHE.computeIfAbsent(formIds.get(safeCurrent), ClientHudOverlay::itemFor);
        ItemStack rightStack = PREVIEW_ITEM_CACHE.computeIfAbsent(formIds.get(rightIndex), ClientHudOverlay::itemFor);

        graphics.renderItem(leftStack, left, top + 4);
        graphics.pose().pushPose();
        // The selected item is drawn at 1.5x, about 24 pixels wide from left + 18, so the right
        // neighbour starts at left + 44 and the label at left + 62.
        graphics.pose().translate(left + 18F, top, -75F);
        graphics.pose().scale(1.5F, 1.5F, 1.5F);
        graphics.renderItem(selectedStack, 0, 0);
        graphics.pose().popPose();
        graphics.renderItem(rightStack, left + 44, top + 4);

        // A barrier stack marks an id that did not resolve and is labelled with a question mark.
        MutableComponent select = selectedStack.is(Items.BARRIER) ? Component.literal("?") : Component.translatable(selectedStack.getDescriptionId());
        String label = truncateName(select.getString());
        graphics.drawString(minecraft.font, label, left + 62, top + 6, 0xFFFFFF);
    }

    private static String truncateName(String value) {
        // Names over 12 characters keep their first 12 plus an ellipsis.
        return value.length() > 12 ? value.substring(0, 12) + "..." : value;
    }

    private static ItemStack itemFor(String formId) {
        // ResourceLocation.parse throws on a malformed id; the catch turns that into the barrier
        // stack as well.
        try {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
            // An unregistered id gives the registry's default, air, which falls back to the barrier too.
            if (item != null && item != Items.AIR) {
                return new ItemStack(item);
            }
        } catch (Throwable ignored) {
        }
        return new ItemStack(Items.BARRIER);
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, ResourceLocation icon, int cooldownProgress) {
        graphics.blit(HOLDER, x - 2, y - 2, 0.0F, 0.0F, 18, 18, 18, 18);
        graphics.blit(icon, x, y, 0.0F, 0.0F, 14, 14, 14, 14);
        // Any positive cooldown darkens the whole icon; the slot shows no partial progress.
        if (cooldownProgress > 0) {
            graphics.fill(x, y, x + 14, y + 14, 0xAA000000);
        }
    }
}
