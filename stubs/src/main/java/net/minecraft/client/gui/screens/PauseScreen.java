// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The pause menu: its title over the dimmed game. */
public class PauseScreen extends Screen {
    /**
     * Takes no argument; Minecraft's takes whether to show the menu.
     */
    public PauseScreen() {
        super(Component.literal("Menu du jeu"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.centeredText(font, title.getString(), width / 2, 40, 0xFFFFFFFF);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
