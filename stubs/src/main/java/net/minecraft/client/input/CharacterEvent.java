// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: only what Zenbeto calls, written from its callers.
package net.minecraft.client.input;

/** A typed character (a Unicode code point). */
public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
}
