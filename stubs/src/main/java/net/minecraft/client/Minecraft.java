// Stand-in for Minecraft's Minecraft (the client): one instance the host creates; it holds the LocalPlayer view of the one
// server player, the client level, the open screen, the key mappings (options), the HUD layers and the class-path
// resources. The host drives it: joinWorld, tick (posts ClientTickEvent.Post) and render (draws one frame, recorded).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft {
    private static final int FULL_BRIGHT = 0xF000F0;
    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    /** Stand-in: the HUD layers (the game keeps them in its Gui); RegisterGuiLayersEvent adds to them. */
    public final LayeredDraw guiLayers = new LayeredDraw();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final Window window = new Window();
    private final ResourceManager resourceManager = Minecraft::classPathResource;
    private ClientPacketListener connection;
    private Map<EntityType<?>, EntityRenderer<?>> entityRenderers;

    /** Host-facing: creates the client; from now on getInstance() returns it. */
    public Minecraft() {
        instance = this;
    }

    /** The client, or null when there is none (a dedicated server). */
    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Host-facing: the client joins the world as the given server player: a ClientLevel over its level, a LocalPlayer
     * view of it and a connection; client-bound payloads for that player now reach this client.
     */
    public void joinWorld(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(level, serverPlayer);
        connection = new ClientPacketListener(serverPlayer);
        NetworkRegistry.clientPlayer = () -> player;
        NetworkRegistry.serverPlayerLookup = p -> p instanceof LocalPlayer local ? local.serverPlayer() : null;
    }

    public Window getWindow() {
        return window;
    }

    /** Null until the client has joined a world. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The resources on the class path: {@code ns:path} is the class-path file {@code assets/ns/path}. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Opens the screen (null closes the open one): it is sized to the GUI and its widgets are built. */
    public void setScreen(Screen screen) {
        // Unlike the game, the screen being replaced is not sent removed().
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Host-facing: one client tick: the player view takes the server player's state, then ClientTickEvent.Post is posted. */
    public void tick() {
        if (player != null) player.syncFromServer();
        // The game also posts ClientTickEvent.Pre first; only Post is posted here.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Host-facing: draws one frame and returns what was drawn: every entity with a renderer is rendered (built once, on
     * the first frame, from the registered providers), custom item renderers render the player's hand items, then the
     * HUD layers and the open screen draw into the returned GuiGraphics.
     */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (player != null && level != null) {
            renderLevel();
            guiLayers.render(graphics, DeltaTracker.ONE);
        }
        if (screen != null) {
            screen.render(graphics, 0, 0, 1.0F);
        }
        return graphics;
    }

    @SuppressWarnings("unchecked")
    private void renderLevel() {
        if (entityRenderers == null) {
            // Built once on the first frame, not on resource reload as in the game, so providers
            // registered after that frame are never used.
            entityRenderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
        }
        MultiBufferSource buffers = renderType -> NO_OP_VERTICES;
        for (Entity entity : level.entitiesForRendering()) {
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) entityRenderers.get(entity.getType());
            if (renderer == null || !entity.shouldRenderAtSqrDistance(entity.distanceToSqr(player))) continue;
            // A fresh PoseStack at the origin and full-bright light; the game moves the pose to
            // the entity and uses the light at its position.
            renderer.render(entity, entity.getYRot(), 1.0F, new PoseStack(), buffers, FULL_BRIGHT);
        }
        renderHandItem(player.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, buffers);
        renderHandItem(player.getOffhandItem(), ItemDisplayContext.FIRST_PERSON_LEFT_HAND, buffers);
    }

    private static void renderHandItem(ItemStack stack, ItemDisplayContext context, MultiBufferSource buffers) {
        if (stack.isEmpty()) return;
        BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(stack.getItem()).getCustomRenderer();
        if (renderer != null) {
            renderer.renderByItem(stack, context, new PoseStack(), buffers, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    private static Optional<Resource> classPathResource(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = Minecraft.class.getClassLoader();
        if (loader.getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource(() -> {
            InputStream in = loader.getResourceAsStream(path);
            if (in == null) throw new java.io.FileNotFoundException(path);
            return in;
        }));
    }

    /** Takes the vertices the renderers emit and draws nothing. */
    private static final VertexConsumer NO_OP_VERTICES = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return this; }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

        @Override
        public VertexConsumer setUv(float u, float v) { return this; }

        @Override
        public VertexConsumer setOverlay(int packedOverlay) { return this; }

        @Override
        public VertexConsumer setLight(int packedLight) { return this; }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };
}
