// Stand-in for Minecraft's net.minecraft.client.input.InputWithModifiers: only what Zenbeto calls, written from its callers.
package net.minecraft.client.input;

/** An input carrying modifier bits: 1 = Shift, 2 = Control, 4 = Alt. */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }
}
