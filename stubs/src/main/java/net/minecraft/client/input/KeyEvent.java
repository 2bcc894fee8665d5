// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: only what Zenbeto calls, written from its callers.
package net.minecraft.client.input;

/** A key press; key and scancode are both the SDL/USB-HID scancode. */
public record KeyEvent(int key, int scancode, int modifiers) implements net.minecraft.client.input.InputWithModifiers {
}
