// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: only what Zenbeto calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

/** A chest of {@code rows} rows of 9 slots, followed by the player's 36 inventory slots when there is a player. */
public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(int containerId, int rows) {
        this(containerId, rows, Minecraft.getInstance().player == null ? null
                : Minecraft.getInstance().player.getInventory());
    }

    public ChestMenu(int containerId, int rows, Inventory inventory) {
        super(containerId);
        this.rows = rows;
        addSlots(new SimpleContainer(rows * 9));
        if (inventory != null) addSlots(inventory);
    }

    public int getRowCount() {
        return rows;
    }
}
