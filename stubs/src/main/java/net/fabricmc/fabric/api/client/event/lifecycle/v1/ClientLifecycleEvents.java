// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(list -> mc -> {
        for (ClientStopping l : list) l.onClientStopping(mc);
    });

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft mc);
    }
}
