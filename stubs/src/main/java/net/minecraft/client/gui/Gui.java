// Stand-in for Minecraft's net.minecraft.client.gui.Gui: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The in-game GUI: the open screen, the chat log and the HUD overlays. */
public class Gui {
    public final Hud hud = new Hud();
    /** Host: chat and action-bar lines received, in order. */
    public final List<Component> messages = new CopyOnWriteArrayList<>();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) {
            old.removed();
            if (next == null) Minecraft.show("[screen] closed " + name(old));
        }
        if (next != null) {
            ScreenMouseEvents.clear(next);
            // The screen always gets a 640 x 360 GUI here, while Minecraft passes the window's
            // scaled size.
            next.init(640, 360);
            ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), next, 640, 360);
            Minecraft.show("[screen] opened " + name(next) + " \"" + next.getTitle().getString() + "\"");
        }
    }

    public void addMessage(Component message, boolean overlay) {
        messages.add(message);
        Minecraft.show((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    /** The class's simple name, or its superclass's for an anonymous class. */
    public static String name(Screen s) {
        Class<?> c = s.getClass();
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }
}
