// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A container menu on screen: a panel with its title. */
public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen {
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A fixed 176 by 166 panel with no slots or items, which Minecraft's draws.
        int x = (width - 176) / 2, y = (height - 166) / 2;
        g.fill(x, y, x + 176, y + 166, 0xFFC6C6C6);
        g.text(font, title.getString(), x + 8, y + 6, 0xFF404040, false);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
