// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.Screens: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public class Screens {
    /** The screen's live widget list: what is added there is drawn and clicked. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgets();
    }
}
