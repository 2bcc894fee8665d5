// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** The player's 36 stacks; slots 0-8 are the hotbar, one of them selected (the main hand). */
public class Inventory extends SimpleContainer {
    public static final int SIZE = 36;
    private int selected;

    public Inventory() {
        super(SIZE);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = Math.floorMod(slot, 9);
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }
}
