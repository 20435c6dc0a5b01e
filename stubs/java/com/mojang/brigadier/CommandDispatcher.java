package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Stand-in for Brigadier's CommandDispatcher: the command tree, a backtracking parser over it and
 * the runner. Of several paths that parse the whole input, the one through the earlier-added child
 * wins.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        ParseResults<S> furthest = new ParseResults<>(context, reader, null);
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            StringReader childReader = new StringReader(reader);
            CommandContext<S> childContext = context.copy();
            try {
                child.parse(childReader, childContext);
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw childReader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (furthest.getException() == null && furthest.getReader() == reader) {
                    furthest = new ParseResults<>(context, reader, e);
                }
                continue;
            }
            childContext.setCommand(child.getCommand());
            ParseResults<S> result = new ParseResults<>(childContext, childReader, null);
            if (childReader.canRead(2)) {
                childReader.skip();
                result = parseNodes(child, childReader, childContext);
            }
            if (!result.getReader().canRead()) {
                return result;
            }
            if (result.getReader().getCursor() > furthest.getReader().getCursor()) {
                furthest = result;
            }
        }
        return furthest;
    }

    /**
     * Runs only the parsed node's own command; Brigadier's execute also follows redirects and
     * forks, which this stub does not have.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getException() != null) {
                throw parse.getException();
            }
            throw reader.error(reader.getCursor() == 0 ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw reader.error("Unknown or incomplete command");
        }
        return command.run(parse.getContext());
    }
}
