// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_CLICK = new WeakHashMap<>();

    /** One event per screen; every listener must allow the click. */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_CLICK.computeIfAbsent(screen, s -> new Event<>(list -> (sc, event) -> {
            for (AllowMouseClick l : list) if (!l.allowMouseClick(sc, event)) return false;
            return true;
        }));
    }

    /** Host: drops a screen's listeners before it is initialised again. */
    public static void clear(Screen screen) {
        ALLOW_CLICK.remove(screen);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }
}
