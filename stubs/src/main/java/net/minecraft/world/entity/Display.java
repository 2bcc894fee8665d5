// Stand-in for Minecraft's net.minecraft.world.entity.Display: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class Display extends Entity {
    protected Display(EntityType type, int id) {
        super(type, id);
    }

    /** Shows one item stack (its ITEM_MODEL, CUSTOM_MODEL_DATA, DYED_COLOR... components). */
    public static class ItemDisplay extends Display {
        private ItemStack stack = ItemStack.EMPTY;

        public ItemDisplay(int id) {
            super(EntityType.ITEM_DISPLAY, id);
        }

        public ItemStack getItemStack() {
            return stack;
        }

        public void setItemStack(ItemStack stack) {
            this.stack = stack == null ? ItemStack.EMPTY : stack;
        }

        /** Slot 0 is the shown stack; read with get(). */
        public Supplier<ItemStack> getSlot(int slot) {
            return () -> slot == 0 ? stack : ItemStack.EMPTY;
        }
    }

    /** Shows a text (its colours are in the text's style) over a background colour (ARGB). */
    public static class TextDisplay extends Display {
        private Component text = Component.literal("");
        private int backgroundColor = 0x40000000;

        public TextDisplay(int id) {
            super(EntityType.TEXT_DISPLAY, id);
        }

        public Component getText() {
            return text;
        }

        public void setText(Component text) {
            this.text = text;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(int argb) {
            backgroundColor = argb;
        }
    }
}
