// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: only what Zenbeto calls, written from its callers.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Returns nothing, unlike Brigadier, which returns the built command node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** The command that {@code input} (words separated by spaces, no slash) names, or null. */
    public Command<S> find(String input) {
        List<LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split(" +")) {
            node = null;
            for (LiteralArgumentBuilder<S> n : level) {
                if (n.getLiteral().equals(word)) { node = n; break; }
            }
            if (node == null) return null;
            level = node.getChildren();
        }
        return node == null ? null : node.getCommand();
    }

    /** Runs the command {@code input} names; throws IllegalArgumentException when none does. */
    public int execute(String input, S source) {
        Command<S> command = find(input);
        // Brigadier throws CommandSyntaxException for an unknown command instead.
        if (command == null) throw new IllegalArgumentException("Unknown command: " + input);
        return command.run(new CommandContext<>(source));
    }
}
