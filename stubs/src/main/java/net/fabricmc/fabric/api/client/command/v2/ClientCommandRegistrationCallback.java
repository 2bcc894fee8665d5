// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    /**
     * Built directly here; Fabric API builds it with EventFactory.createArrayBacked.
     */
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(list -> (dispatcher, context) -> {
        for (ClientCommandRegistrationCallback l : list) l.register(dispatcher, context);
    });

    /** {@code context} is unused by the mod; the host passes null. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object context);
}
