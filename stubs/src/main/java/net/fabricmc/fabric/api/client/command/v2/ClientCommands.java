// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.ClientCommands: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * One dispatcher serves the whole run here, where Fabric API builds a new one each time a world is
 * joined.
 */
public class ClientCommands {
    /** Host: the dispatcher filled by ClientCommandRegistrationCallback at game start. */
    public static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();

    /** Host: the source client commands run with. */
    public static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {};

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }
}
