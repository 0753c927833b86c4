// Stand-in for Brigadier (not the real library): a small real dispatcher that walks literals and
// one argument that takes the rest of the line, honouring requires.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /**
     * A second root with the same literal replaces the first here. Brigadier instead merges its
     * children into the existing node, and its register returns the built node rather than the
     * builder.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        int space = input.indexOf(' ');
        String word = space < 0 ? input : input.substring(0, space);
        LiteralArgumentBuilder<S> root = roots.get(word);
        if (root == null || !root.getRequirement().test(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return walk(root, space < 0 ? "" : input.substring(space + 1), source, new HashMap<>(), input);
    }

    private int walk(ArgumentBuilder<S, ?> node, String rest, S source, Map<String, Object> arguments, String input)
            throws CommandSyntaxException {
        if (rest.isEmpty()) {
            if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            return node.getCommand().run(new CommandContext<>(source, arguments));
        }
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && child.getRequirement().test(source)) {
                return walk(child, space < 0 ? "" : rest.substring(space + 1), source, arguments, input);
            }
        }
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                // Any argument here takes all the remaining text, so nothing can follow it.
                arguments.put(argument.getName(), argument.getType().parse(rest));
                return walk(child, "", source, arguments, input);
            }
        }
        throw new CommandSyntaxException("Incorrect argument for command: " + input);
    }
}
