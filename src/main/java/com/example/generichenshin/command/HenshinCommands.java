package com.example.generichenshin.command;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.service.HenshinService;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The /generic_henshin command tree: what only a command reaches. The client sends
 * "generic_henshin next" itself when the next-form key is tapped with no form list.
 */
public final class HenshinCommands {
    private HenshinCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds /generic_henshin next and /generic_henshin forms. There is no requires() check,
        // so any player may run them.
        event.getDispatcher().register(Commands.literal(GenericHenshinMod.COMMAND)
                .then(Commands.literal("next")
                        .executes(ctx -> next(ctx.getSource())))
                .then(Commands.literal("forms")
                        .executes(ctx -> forms(ctx.getSource()))));
    }

    /** Cycles to the belt's next form; a switch that goes through says nothing, as the key does. */
    private static int next(CommandSourceStack source) throws CommandSyntaxException {
        // From a non-player source this throws CommandSyntaxException, which the dispatcher
        // reports as a failure.
        ServerPlayer player = source.getPlayerOrException();
        Component error = HenshinService.cycleForm(player);
        // A non-null result is the failure message. Returning 0 tells the dispatcher the command
        // did not succeed.
        if (error != null) {
            source.sendFailure(error);
            return 0;
        }
        return Command.SINGLE_SUCCESS;
    }

    /** Lists the forms of the worn belt, or every remembered form without a belt. */
    private static int forms(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Component list = HenshinService.listForms(player);
        // The text is built once before sending. False means it is not broadcast to operators.
        source.sendSuccess(() -> list, false);
        return Command.SINGLE_SUCCESS;
    }
}
