package com.mojang.brigadier.exceptions;

/**
 * Stand-in for Brigadier's SimpleCommandExceptionType: makes errors with one fixed message.
 */
public class SimpleCommandExceptionType {
    private final String message;

    public SimpleCommandExceptionType(String message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
