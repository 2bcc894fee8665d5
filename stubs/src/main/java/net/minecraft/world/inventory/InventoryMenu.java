// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the menu of the player's own inventory (id 0).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        addSlots(inventory);
    }
}
