// The host example: does the part the game and its mod loader play for the mod (not part of the mod's jar).
// It loads the rider-mod replacement and the mod, fires the loading events, runs a server with one level and
// one player, and takes that player's input, one action per line (see README.md).
package host;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kelco.kamenridercraft.KamenRiderCraftCore;
import io.github.suel_ki.timeclock.Timeclock;
import io.github.suel_ki.timeclock.core.data.TimeData;
import mobchampions.MobChampions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the one server, level, player and client that every action works on. start must run before
 * run or stop, since both read the fields start sets.
 */
public final class Host {
    /** The bus of the other mods (the rider mod, timeclock, Mob Champions); each is loaded before this mod. */
    public final EventBus krcBus = new EventBus();
    /**
     * The bus of the mod under test. fire posts each lifecycle event here only after krcBus, so
     * this mod sees whatever the other mods registered on the same event.
     */
    public final EventBus modBus = new EventBus();
    /**
     * server, level, player and client are set only by start and stay null until then.
     */
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public Minecraft client;
    /**
     * The GuiGraphics returned by the latest render in clientTick. status prints what it drew; it
     * stays null until a key or tick action has ticked the client.
     */
    private GuiGraphics lastFrame;
    private final Path gameDir;

    public Host(Path gameDir) {
        // Resolved once, so FMLPaths and the server both receive the same absolute path.
        this.gameDir = gameDir.toAbsolutePath();
    }

    public static void main(String[] args) throws IOException {
        // The game directory is the first argument, else "run" resolved against the working
        // directory.
        Host host = new Host(Path.of(args.length > 0 ? args[0] : "run"));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input, one action per line. Blank lines and lines starting with # are
        // skipped, and every other line is echoed after "> " before it runs.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A RuntimeException from one action is printed and the loop goes on with the next
            // line. Examples are a missing argument (ArrayIndexOutOfBoundsException) or an
            // unparsable number.
            try {
                host.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        // Reached only when input ends.
        host.stop();
    }

    /** Loads the mods as the loader does, starts the server and logs the player in. */
    public void start() throws IOException {
        Files.createDirectories(gameDir);
        FMLPaths.setGameDir(gameDir);
        // The language is injected before any mod is constructed, so text translated later uses
        // the shipped en_us.json keys.
        Bootstrap.bootStrap();
        Language.inject(lang());
        client = new Minecraft();

        // Constructed in load order, the three other mods on krcBus and then this mod on modBus,
        // so all constructors have added their listeners before the first event is fired.
        new KamenRiderCraftCore(krcBus);
        new Timeclock(krcBus);
        new MobChampions(krcBus);
        new GenericHenshinMod(modBus);
        // Runs after the constructors and before the first fire, so annotated subscribers also
        // receive every registration event.
        subscribeAnnotated();

        NeoForgeRegistries.ATTACHMENT_TYPES.key();
        // One RegisterEvent per built-in registry, each posted to krcBus and then modBus.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            fire(new RegisterEvent(registry.key(), registry));
        }
        // Common setup events come first, then the client ones. The key mappings registered here
        // are the ones key() later searches in client.options.keyMappings.
        fire(new EntityAttributeModificationEvent());
        fire(new RegisterPayloadHandlersEvent());
        fire(new FMLCommonSetupEvent());
        fire(new RegisterKeyMappingsEvent(client.options));
        fire(new EntityRenderersEvent.RegisterRenderers());
        fire(new RegisterClientExtensionsEvent());
        fire(new RegisterGuiLayersEvent(client.guiLayers));
        fire(new FMLClientSetupEvent());

        // From here the level ticks only entities that TimeData does not report as frozen; this is
        // set before the server and level exist.
        ServerLevel.ticking = entity -> !TimeData.isFrozen(entity);
        server = new MinecraftServer(gameDir);
        level = server.overworld();
        // Commands are registered on the game bus before the server-starting event, so the default
        // branch of run can dispatch the mod's commands.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));

        // The player is placed in the player list and then joined on the client, which is what
        // gives use and click their client.player, before the login event goes out.
        player = new ServerPlayer(server, level, "Player");
        server.getPlayerList().placeNewPlayer(player);
        client.joinWorld(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void stop() {
        // Posts logout before server stopping, the reverse of the order in start.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** Runs one input line (see README.md for the actions). */
    public void run(String line) {
        // Splits on runs of whitespace: a[0] is the action and the later tokens are its arguments.
        String[] a = line.split("\\s+");
        switch (a[0]) {
            // Any slot word other than head, chest, legs, feet or offhand, or none at all, puts
            // the item in the main hand.
            case "give" -> give(a[1], a.length > 2 ? a[2] : "hand");
            // A tap: click counts one press, then the key is held down across exactly one client
            // tick and released.
            case "key" -> { KeyMapping key = key(a[1]); key.click(); key.setDown(true); clientTick(); key.setDown(false); }
            // hold and release keep the key state across later actions, for example "hold x",
            // "tick 20", "release x".
            case "hold" -> key(a[1]).setDown(true);
            case "release" -> key(a[1]).setDown(false);
            case "shift" -> {
                // Only the word "on" turns it on; any other word turns it off. Both the raw key
                // state and the player's sneak flag are set.
                boolean on = a[1].equals("on");
                InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, on);
                player.setShiftKeyDown(on);
            }
            case "ctrl" -> InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, a[1].equals("on"));
            case "drop" -> {
                ItemStack stack = player.getInventory().getSelected();
                // The selected slot is emptied before the drop, so the stack does not stay in the
                // inventory as well.
                player.getInventory().setItem(player.getInventory().selected, ItemStack.EMPTY);
                player.drop(stack, false);
            }
            case "scroll" -> {
                InputEvent.MouseScrollingEvent event = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, Double.parseDouble(a[1])));
                if (!event.isCanceled()) {
                    // Unless a listener cancels, selection moves against the sign of the delta and
                    // wraps over the nine hotbar slots. For example, slot 0 with "scroll 1" gives
                    // floorMod(-1, 9) = 8, "scroll -2.5" gives slot 1, and "scroll 0" changes
                    // nothing.
                    player.getInventory().selected = Math.floorMod(player.getInventory().selected - (int) Math.signum(Double.parseDouble(a[1])), 9);
                }
            }
            // Posts only the Pre event of a press; no release follows.
            case "mouse" -> NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(Integer.parseInt(a[1]), GLFW.GLFW_PRESS, 0));
            case "attack" -> player.attack(entity(a[1]));
            // With no entity number the held item is used in the air.
            case "use" -> use(a.length > 1 ? entity(a[1]) : null);
            case "click" -> click(a[1]);
            case "spawn" -> spawn(a[1]);
            case "hurt" -> {
                Entity by = a.length > 2 ? entity(a[2]) : null;
                // A living attacker gives a mob-attack damage source; no attacker, or one that is
                // not living, gives the generic source.
                player.hurt(by instanceof LivingEntity mob ? player.damageSources().mobAttack(mob) : player.damageSources().generic(),
                        Float.parseFloat(a[1]));
            }
            case "tick" -> {
                // Defaults to one step; each step ticks the server, then the client, so n of 0 or
                // less does nothing.
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    server.tickServer();
                    clientTick();
                }
            }
            // Opens the screen from the registered IConfigScreenFactory, with the open screen as
            // parent. orElseThrow throws NoSuchElementException when none is registered.
            case "screen" -> client.setScreen(ModLoadingContext.get().getExtensionPoint(IConfigScreenFactory.class)
                    .orElseThrow().createScreen(null, client.screen));
            // Takes the rest of the line rather than a[1], so a widget label may contain spaces.
            case "press" -> press(line.substring("press ".length()));
            case "close" -> client.screen.onClose();
            case "status" -> status();
            default -> {
                // Words that are not actions are errors unless the line starts with /. Such a line
                // runs as a command from the player's source, slash included.
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action: " + a[0]);
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            }
        }
        // After every action except status, the open screen's title and each child's label are
        // printed, so press can be given the exact label.
        if (client.screen != null && !a[0].equals("status")) {
            System.out.println("[screen] " + client.screen.getTitle().getString() + ": "
                    + client.screen.children().stream().map(w -> "[" + w.getMessage().getString() + "]").toList());
        }
    }

    private void give(String id, String where) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        // An unknown id and minecraft:air both end here, since each is caught by the check on the
        // "air" path.
        if (BuiltInRegistries.ITEM.getKey(item).getPath().equals("air")) throw new IllegalArgumentException("unknown item " + id);
        ItemStack stack = new ItemStack(item);
        switch (where) {
            case "head" -> player.setItemSlot(EquipmentSlot.HEAD, stack);
            case "chest" -> player.setItemSlot(EquipmentSlot.CHEST, stack);
            case "legs" -> player.setItemSlot(EquipmentSlot.LEGS, stack);
            case "feet" -> player.setItemSlot(EquipmentSlot.FEET, stack);
            case "offhand" -> player.setItemSlot(EquipmentSlot.OFFHAND, stack);
            default -> player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        }
    }

    /**
     * Uses the held item, on the given entity if any: the interact events go out on the client, then the server. On an
     * entity, as in the game, each hand is tried in turn and the client sends its packet before its own event, so the
     * server posts its event even when the client's was canceled.
     */
    private void use(Entity target) {
        // On an entity both hands are tried, the client and then the server for each. Cancellation
        // is not checked here, and the held item's use is never called on this path.
        if (target != null) {
            for (InteractionHand hand : InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(client.player, hand, target));
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
            }
            return;
        }
        // In the air only the main hand is used, client first. A cancel on either side stops the
        // rest, so item use runs only when neither side canceled.
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(client.player, InteractionHand.MAIN_HAND)).isCanceled()) return;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)).isCanceled()) return;
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
    }

    /**
     * As in the game: clicks on air are posted on the client only, a right click on air once for each empty hand;
     * clicks on a block on the client and then on the server, a right click once for each hand.
     */
    private void click(String side) {
        // The block under the player's feet; containing floors each coordinate, so a player at y
        // 64.0 gives y 63.
        BlockPos below = BlockPos.containing(player.getX(), player.getY() - 1, player.getZ());
        if (side.equals("left")) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(client.player));
        } else if (side.equals("right")) {
            for (InteractionHand hand : InteractionHand.values()) {
                // A right click on air is posted only for empty hands, so with both hands full
                // nothing is posted.
                if (client.player.getItemInHand(hand).isEmpty()) NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(client.player, hand));
            }
        } else if (side.equals("block-left")) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(client.player, below, PlayerInteractEvent.LeftClickBlock.Action.START));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, below, PlayerInteractEvent.LeftClickBlock.Action.START));
        } else {
            // Any side other than left, right or block-left counts as a right click on that block.
            for (InteractionHand hand : InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(client.player, hand, below));
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, below));
            }
        }
    }

    private void spawn(String id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        Entity entity = type.create(level);
        // Three blocks along the look direction. The yaw is turned 180 degrees so the entity faces
        // the player, and the pitch is set to 0.
        Vec3 front = player.position().add(player.getLookAngle().scale(3));
        entity.moveTo(front.x, front.y, front.z, player.getYRot() + 180, 0);
        level.addFreshEntity(entity);
        // The printed number is what attack, use and hurt take as their entity argument.
        System.out.println("spawned #" + entity.getId());
    }

    private void press(String label) {
        // The first child whose label equals the text exactly is clicked at its top-left corner;
        // with no match an IllegalArgumentException goes back to main.
        for (AbstractWidget widget : client.screen.children()) {
            if (widget.getMessage().getString().equals(label)) {
                widget.onClick(widget.getX(), widget.getY());
                return;
            }
        }
        throw new IllegalArgumentException("no widget " + label);
    }

    private void clientTick() {
        client.tick();
        // Every client tick also renders, so lastFrame always holds the latest frame.
        lastFrame = client.render();
    }

    private void status() {
        System.out.println("player #" + player.getId() + " health " + player.getHealth() + "/" + player.getMaxHealth()
                + " at " + Math.round(player.getX()) + " " + Math.round(player.getY()) + " " + Math.round(player.getZ()));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) System.out.println("  " + slot.name().toLowerCase() + ": " + describe(stack));
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // The selected slot is skipped because it is the main hand, already printed by the
            // equipment loop above.
            if (!stack.isEmpty() && i != player.getInventory().selected) System.out.println("  inventory " + i + ": " + describe(stack));
        }
        for (MobEffectInstance effect : player.getActiveEffects()) {
            // Each effect prints its registry key and remaining duration in ticks.
            System.out.println("  effect " + BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value())
                    + " " + effect.getDuration());
        }
        var meter = com.example.generichenshin.compat.KrcCompat.getAbilityMeterAttribute();
        // Printed only when the compat layer finds the attribute and the player has it.
        if (meter != null && player.getAttribute(meter) != null) System.out.println("  ability meter " + player.getAttribute(meter).getValue());
        for (String name : List.of("USED_ABILITY", "ABILITY_TICK", "ABILITY_COOLDOWN")) {
            // Each of the three attachments is read by name from the rider mod's AttachmentTypes,
            // via krcAttachment.
            System.out.println("  " + name.toLowerCase() + " " + player.getData(krcAttachment(name)));
        }
        // Every other entity inside the player's box grown by 32 blocks on each side; the player
        // itself is excluded.
        for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(32))) {
            String health = e instanceof LivingEntity living ? " health " + living.getHealth() : "";
            System.out.println("  near #" + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + health);
        }
        if (lastFrame != null) lastFrame.drawn().forEach(d -> System.out.println("  hud " + d));
    }

    private static String describe(ItemStack stack) {
        // For example, "minecraft:ender_pearl x16" is followed by the custom data tag when the
        // stack has one; a count of 1 is left out.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + (stack.getCount() > 1 ? " x" + stack.getCount() : "")
                + (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                ? " " + stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).copyTag() : "");
    }

    @SuppressWarnings("unchecked")
    private static AttachmentType<Object> krcAttachment(String field) {
        try {
            // Reads the named public static field, which must hold a Supplier of an
            // AttachmentType. A missing field becomes an IllegalStateException.
            return ((Supplier<AttachmentType<Object>>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes")
                    .getField(field).get(null)).get();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private KeyMapping key(String name) {
        // Matches the mapping's name string exactly; the first match is returned.
        for (KeyMapping key : client.options.keyMappings) {
            if (key.getName().equals(name)) return key;
        }
        throw new IllegalArgumentException("no key mapping " + name);
    }

    private Entity entity(String number) {
        // A non-number throws NumberFormatException; an id with no entity in the level throws
        // IllegalArgumentException.
        Entity e = level.getEntity(Integer.parseInt(number));
        if (e == null) throw new IllegalArgumentException("no entity #" + number);
        return e;
    }

    /** Fires a mod-bus event on each mod's bus, in load order. */
    private void fire(Event event) {
        // krcBus first, matching the constructor order in start.
        krcBus.post(event);
        modBus.post(event);
    }

    /** Subscribes the mod's @EventBusSubscriber classes, as the loader does when it loads the mod. */
    private void subscribeAnnotated() throws IOException {
        Path root;
        try {
            // The location the mod's class was loaded from; class files are looked for under it.
            root = Path.of(GenericHenshinMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Path pkg = root.resolve("com/example/generichenshin");
        try (Stream<Path> files = Files.walk(pkg)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // The path relative to that location becomes the class name, for example
                // com/example/generichenshin/command/HenshinCommands.class gives
                // com.example.generichenshin.command.HenshinCommands.
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> cls;
                try {
                    // Loaded without initializing, so no static initializer runs here. A class
                    // that cannot be found is skipped.
                    cls = Class.forName(name, false, Host.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
                // MOD-bus subscribers go to modBus; all others go to the game bus.
                if (sub != null) (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(cls);
            }
        }
    }

    /** The shipped lang file, as the game's language manager loads it. */
    private static Language lang() throws IOException {
        Map<String, String> map = new HashMap<>();
        try (Reader r = new InputStreamReader(Host.class.getResourceAsStream("/assets/generic_henshin/lang/en_us.json"), StandardCharsets.UTF_8)) {
            // The file is read as one flat map of key to string.
            map.putAll(new Gson().fromJson(r, new TypeToken<Map<String, String>>() { }.getType()));
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                // Keys missing from the file give the caller's fallback.
                return map.getOrDefault(key, fallback);
            }
        };
    }
}
