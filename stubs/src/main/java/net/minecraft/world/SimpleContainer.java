// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a fixed number of stacks (a chest's content).
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Null is stored as EMPTY here, while the game's item list rejects null.
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }
}
