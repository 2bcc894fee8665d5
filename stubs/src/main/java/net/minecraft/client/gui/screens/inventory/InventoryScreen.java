// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: only what Zenbeto calls, written from its callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

/** The player's own inventory. */
public class InventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.AbstractContainerMenu> {
    /**
     * Takes a menu; Minecraft's takes the player.
     */
    public InventoryScreen(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        super(menu, Component.literal("Inventaire"));
    }
}
