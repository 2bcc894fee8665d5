// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = new Event<>(list -> command -> {
        for (Command l : list) l.onSendCommand(command);
    });

    @FunctionalInterface
    public interface Command {
        void onSendCommand(String command);
    }
}
