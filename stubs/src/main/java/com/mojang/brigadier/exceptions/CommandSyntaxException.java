// Stand-in for Brigadier's CommandSyntaxException: a command line that does not parse, or a command that refuses its source.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
