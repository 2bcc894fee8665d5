// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(list -> mc -> {
        for (EndTick l : list) l.onEndTick(mc);
    });

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft mc);
    }
}
