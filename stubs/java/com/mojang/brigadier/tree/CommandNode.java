package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for Brigadier's command tree node: a literal word (no type) or a typed argument, with
 * its children in the order they were added.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public void addChild(CommandNode<S> node) {
        children.put(node.name, node);
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /**
     * Where the next word equals a literal child's name, only that literal is tried; otherwise
     * every argument child, in order.
     */
    public List<CommandNode<S>> getRelevantNodes(StringReader reader) {
        String rest = reader.getRemaining();
        for (CommandNode<S> child : children.values()) {
            if (child.type == null && rest.startsWith(child.name)
                    && (rest.length() == child.name.length() || rest.charAt(child.name.length()) == ' ')) {
                return List.of(child);
            }
        }
        return children.values().stream().filter(child -> child.type != null).toList();
    }

    /** Reads this node's part of the input; an argument's value goes into the context. */
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        if (type == null) {
            // Only a literal whose name is the next word is tried (see getRelevantNodes).
            reader.setCursor(reader.getCursor() + name.length());
            return;
        }
        context.putArgument(name, type.parse(reader));
    }
}
