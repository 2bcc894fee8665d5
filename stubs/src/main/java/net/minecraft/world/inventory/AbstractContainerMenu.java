// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what Zenbeto calls, written from its callers.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Adds one slot for each place of {@code container}. */
    protected void addSlots(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Host side (what the server sends): puts a stack in slot {@code index}. */
    public void setItem(int index, ItemStack stack) {
        slots.get(index).set(stack);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + containerId;
    }
}
