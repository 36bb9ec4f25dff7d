/*
 * Turns the player's clicks into combat requests for the server, but only while canCombat holds (a
 * non-empty item in all four armour slots and an empty main hand). Each handler first filters by
 * logical side, hand and click phase, so that one click sends at most one packet. Right clicks on
 * blocks are also passed through isInteractiveBlock, so blocks with their own use keep it. Right
 * clicks on monsters are cancelled on both sides, so the attack replaces the vanilla entity
 * interaction.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.MightyCombatPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CauldronBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FletchingTableBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side input hooks that turn clicks into MightyCombatPacket requests when the player wears
 * all four armour pieces and holds nothing in the main hand. Code 0 is sent for left clicks and 1
 * for right clicks. The game posts right-click events once per hand, and block and entity clicks on
 * the integrated server too, so only the client's main-hand event sends.
 */
public final class ClientMightyCombat {
    /**
     * Only static handlers are used, so no instance is ever created.
     */
    private ClientMightyCombat() {}

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        // There is no side check here because NeoForge fires LeftClickEmpty only on the client.
        Player player = event.getEntity();
        if (canCombat(player)) {
            PacketDistributor.sendToServer(new MightyCombatPacket(0));
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        // LeftClickBlock also fires for the STOP, ABORT and CLIENT_HOLD actions while a block is
        // being mined, so only START counts, which gives one request per press. Sneaking
        // suppresses the request, so a shift-click on a block does only the ordinary left click.
        if (player.level().isClientSide() && canCombat(player) && !player.isShiftKeyDown()
                && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            PacketDistributor.sendToServer(new MightyCombatPacket(0));
        }
    }

    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        Player player = event.getEntity();
        // RightClickEmpty is client-only but is posted once per hand, so the main-hand check stops
        // the off-hand post from sending a second packet.
        if (event.getHand() == InteractionHand.MAIN_HAND && canCombat(player)) {
            PacketDistributor.sendToServer(new MightyCombatPacket(1));
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // The event is not cancelled, so for a block that is not interactive the vanilla right
        // click still runs alongside the request. For an interactive block, nothing is sent and
        // normal use proceeds.
        if (player.level().isClientSide() && event.getHand() == InteractionHand.MAIN_HAND
                && canCombat(player) && !isInteractiveBlock(player, event.getPos())) {
            PacketDistributor.sendToServer(new MightyCombatPacket(1));
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        // Only monsters trigger the attack. Cancelling the event, on both sides and for each hand,
        // stops the vanilla entity interaction from also running on the same click.
        if (canCombat(player) && event.getTarget() instanceof Monster) {
            if (player.level().isClientSide() && event.getHand() == InteractionHand.MAIN_HAND) {
                PacketDistributor.sendToServer(new MightyCombatPacket(1));
            }
            event.setCanceled(true);
        }
    }

    private static boolean isInteractiveBlock(Player player, BlockPos pos) {
        // Reads the block state at the clicked position from the player's own level, which is the
        // client level here.
        BlockState state = player.level().getBlockState(pos);
        // Any block with a block entity counts as interactive, so chests and furnaces are excluded
        // without being listed.
        if (state.hasBlockEntity()) return true;
        Block block = state.getBlock();
        // The instanceof checks also match subclasses, so every door, button or pressure-free
        // redstone variant of these classes is covered. Any other block, such as plain stone,
        // returns false, and the right click becomes an attack.
        return block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock
                || block instanceof ButtonBlock
                || block instanceof LeverBlock
                || block instanceof RepeaterBlock
                || block instanceof ComparatorBlock
                || block instanceof DaylightDetectorBlock
                || block instanceof RedStoneWireBlock
                || block instanceof NoteBlock
                || block instanceof BedBlock
                || block instanceof CakeBlock
                || block instanceof CandleCakeBlock
                || block instanceof CampfireBlock
                || block instanceof AnvilBlock
                || block instanceof EnchantingTableBlock
                || block instanceof StonecutterBlock
                || block instanceof LoomBlock
                || block instanceof SmithingTableBlock
                || block instanceof FletchingTableBlock
                || block instanceof CartographyTableBlock
                || block instanceof GrindstoneBlock
                || block instanceof LecternBlock
                || block instanceof ComposterBlock
                || block instanceof CauldronBlock
                || block instanceof ShulkerBoxBlock
                || block instanceof JukeboxBlock
                || block instanceof BellBlock
                || block instanceof FlowerPotBlock
                || block instanceof ScaffoldingBlock;
    }

    private static boolean canCombat(Player player) {
        // An armour slot passes with any item in it, not only armour, so a carved pumpkin on the
        // head counts. The off hand is ignored. For example, a full armour set with a sword in the
        // main hand returns false.
        return !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                && player.getMainHandItem().isEmpty();
    }
}
