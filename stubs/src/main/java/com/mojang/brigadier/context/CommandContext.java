// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: only what Zenbeto calls, written from its callers.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    /**
     * Holds only the source; Brigadier's context also carries input and arguments.
     */
    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
