// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The open chat: the game stays visible behind the input line. */
public class ChatScreen extends Screen {
    /**
     * Takes no initial text, unlike Minecraft's, which takes the starting input.
     */
    public ChatScreen() {
        super(Component.literal("Chat"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
    }
}
