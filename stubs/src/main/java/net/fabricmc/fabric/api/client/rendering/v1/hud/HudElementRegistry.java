// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry: only what Zenbeto calls, written from its callers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class HudElementRegistry {
    private record Entry(Identifier id, HudElement element) {}

    private static final List<Entry> ELEMENTS = new ArrayList<>();

    /** Inserts before {@code before} when it is registered here; the stand-in draws no vanilla
     *  elements, so an element attached before one of them goes after those already attached. */
    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        int at = ELEMENTS.size();
        for (int i = 0; i < ELEMENTS.size(); i++) {
            if (ELEMENTS.get(i).id().equals(before)) { at = i; break; }
        }
        ELEMENTS.add(at, new Entry(id, element));
    }

    /** Host: draws every element in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (Entry e : List.copyOf(ELEMENTS)) e.element().extractRenderState(graphics, delta);
    }
}
