package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandContext: the source, the arguments parsed on the matched path and
 * the command found at its end.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private Command<S> command;

    public CommandContext(S source) {
        this(source, new LinkedHashMap<>(), null);
    }

    private CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    /** An argument absent on the matched path throws IllegalArgumentException. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        return type.cast(value);
    }

    public void putArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public CommandContext<S> copy() {
        return new CommandContext<>(source, new LinkedHashMap<>(arguments), command);
    }
}
