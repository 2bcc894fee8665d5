// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ContainerScreen: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** The screen of a chest-like menu the server opened. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    /**
     * The inventory is unused here; Minecraft's labels its slots with it.
     */
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, title);
    }
}
