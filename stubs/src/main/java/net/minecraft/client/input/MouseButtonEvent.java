// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: only what Zenbeto calls, written from its callers.
package net.minecraft.client.input;

/** A mouse button at a GUI position; button 0 = left, 1 = right. */
public record MouseButtonEvent(double x, double y, net.minecraft.client.input.MouseButtonInfo buttonInfo) implements net.minecraft.client.input.InputWithModifiers {
    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
