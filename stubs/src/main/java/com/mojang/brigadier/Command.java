// Stand-in for Brigadier's com.mojang.brigadier.Command: only what Zenbeto calls, written from its callers.
package com.mojang.brigadier;

@FunctionalInterface
public interface Command<S> {
    /**
     * Declares no CommandSyntaxException, unlike Brigadier.
     */
    int run(com.mojang.brigadier.context.CommandContext<S> context);
}
