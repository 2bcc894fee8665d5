// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: only what Zenbeto calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** Where the slot's stack lives, and at which place of that container. */
    public final Container container;
    public final int slot;
    /** The slot's number in its menu. */
    public int index;

    public Slot(Container container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }
}
